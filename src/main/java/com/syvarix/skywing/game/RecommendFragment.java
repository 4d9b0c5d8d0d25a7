/*
 * Shows a small set of recommended games in a grid, from the list given to its constructor, with
 * an empty-state view when that list has no items.
 */
package com.syvarix.skywing.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class RecommendFragment extends Fragment {
    private View rootView;
    private GridView gridView;
    private RecommendAdapter adapter;
    private List<FileInfo> fileList=new ArrayList<FileInfo>();
    private int position;

    /**
     * This constructor leaves fileList empty, so a fragment created through it, such as one the
     * system recreates, shows only the empty view.
     */
    public RecommendFragment() {
    }
    
    public RecommendFragment(List<FileInfo> fileList, int postion) {
        this.position=postion;
        this.fileList=fileList;
    }

    private void initEmptyView() {
        View emptyView=rootView.findViewById(R.id.empty_view_rl);
        TextView txt=(TextView) rootView.findViewById(R.id.empty_txt);
        txt.setText(getString(R.string.no_data));
        gridView.setEmptyView(emptyView);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.recommend_fragment, container, false);
        adapter=new RecommendAdapter(getActivity());
        // setItems ignores null, so a null list from the constructor leaves the adapter with its
        // own empty list.
        adapter.setItems(fileList);
        
        gridView=(GridView) rootView.findViewById(R.id.market_gridview);
        gridView.setAdapter(adapter);
        // initEmptyView needs rootView and gridView set first.
        initEmptyView();
        return rootView;
    }

}
