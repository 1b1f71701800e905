/*
 * Shows a list of comments passed in by the caller, with no network loading. The list travels
 * through the arguments bundle and is read in onCreate. It may then be replaced by the copy saved
 * in the instance state. Finally it is bound to a CommentAdapter inside a list view set to expand
 * to its full height.
 */
package com.galrovik.android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.galrovik.android.R;
import com.galrovik.android.adapters.CommentAdapter;
import com.galrovik.android.models.CommentModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommentListFragment extends Fragment {

    private final String logTag = "RS.CommentListFragment";

    private ExpandableHeightListView listView;

    public List<CommentModel> comments = null;
    public CommentAdapter adapter;

    public CommentListFragment() {

    }

    public static CommentListFragment newInstance(List<CommentModel> comments) {
        CommentListFragment fragment = new CommentListFragment();

        Bundle args = new Bundle();
        // The list must be Serializable for this cast. A null list stores null, and onCreateView
        // later replaces it with an empty one.
        args.putSerializable("commentCache", (Serializable) comments);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            comments = (List<CommentModel>) getArguments().getSerializable("commentCache");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment_list, container, false);

        listView = (ExpandableHeightListView) view.findViewById(R.id.comment_list);

        // Saved state overrides the list read from the arguments in onCreate.
        if (savedInstanceState != null) {
            comments = (List<CommentModel>) savedInstanceState.getSerializable("commentCache");
        }

        // fall back to an empty list if no comments were passed or restored
        if (comments == null) {
            comments = new ArrayList<>();
        }

        adapter = new CommentAdapter(getActivity(), comments);
        listView.setAdapter(adapter);
        // Expanded mode sizes the list to show every row instead of scrolling within itself.
        listView.setExpanded(true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current contents of the public field under the same key the arguments use, so
        // any changes made to it are kept.
        outState.putSerializable("commentCache", (Serializable) comments);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
