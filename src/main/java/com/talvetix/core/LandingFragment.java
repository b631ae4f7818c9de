/*
 * Shows the child items of one navigation item as a list that is loaded in the background, with a
 * progress view shown until the load ends. newInstance stores the app id and root item in the
 * arguments, and onAttach reads them back and takes the host activity as the listener. onAttach
 * must therefore run before onCreateView, which titles the screen with the root item's name.
 * onActivityCreated builds the adapter, switches to the progress view and starts loader 0, whose
 * result fills the adapter and brings the list back. A tap on a row hands that item to the
 * listener with the main-menu flag set to true.
 */
package com.talvetix.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetix.corelibrary.R;
import com.talvetix.datatype.NavigationItem;

import java.util.List;

public class LandingFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<NavigationItem>> {

	private static final String ARG_APP_ID = "appId";
	private static final String ARG_ROOT_NAVIGATIONITEM = "rootNavigationItem";

    private ArrayAdapter<NavigationItem> _adapter;
    private NavigationFragment.NavigationListener _listener;
    
    /**
     * Starts true so the first setListShown(false) in onActivityCreated gets past the equality
     * check in setListShown(boolean, boolean) and actually shows the progress container.
     */
    private boolean _listShown = true;
    private View _progressContainer;
    private View _listContainer;
    private TextView _titleLabel;
    
    private int _appId;
    private NavigationItem _rootNavigationItem;
    
    /**
     * The values go into the arguments bundle rather than fields, so onAttach can read them back
     * each time the fragment is attached.
     */
    public static LandingFragment newInstance(int appId, NavigationItem rootNavigationItem) {
    	LandingFragment fragment = new LandingFragment();
    	
        //pass in bundle arguments
    	Bundle args = new Bundle(2);
		args.putInt(ARG_APP_ID, appId);
    	args.putParcelable(ARG_ROOT_NAVIGATIONITEM, rootNavigationItem);
    	
    	fragment.setArguments(args);
    	
    	return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	try {
    		// A host that does not implement the listener fails here, and the exception is
    		// rethrown with a message naming the activity.
    		_listener = (NavigationFragment.NavigationListener) activity;
    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement NavigationFragment.NavigationListener.");
    	}
    	
    	Bundle args = getArguments();
    	_appId = args.getInt(ARG_APP_ID);
    	_rootNavigationItem = args.getParcelable(ARG_ROOT_NAVIGATIONITEM);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.landing, container, false);
		// Returns true for every event, so touches that reach this root view are consumed here and
		// do not travel on to its parent.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		_progressContainer = view.findViewById(R.id.progressContainer);
		_listContainer = view.findViewById(R.id.listContainer);
		_titleLabel = (TextView) view.findViewById(R.id.titleLabel);
		
		_titleLabel.setText(_rootNavigationItem.getName());
		
		return view;
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        //create array adapter
        _adapter = new ArrayAdapter<NavigationItem>(getActivity(), R.layout.landing_list_item);
        setListAdapter(_adapter);
        // Because _listShown is still true, this runs the animated swap from the list to the
        // progress container while the items load.
        setListShown(false);

        //start loading items
        getLoaderManager().initLoader(0, null, this);
	}
    
	/**
	 * Both public overrides route to the private two-argument method, which works on this layout's
	 * own progress and list containers.
	 */
	@Override
	public void setListShown(boolean shown){
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Row positions map directly to adapter indexes, because the adapter holds exactly the
    	// loaded items in order.
    	NavigationItem navigationItem = _adapter.getItem(position);
    	_listener.onNavigationItemSelected(navigationItem, true);
    }
    
    @Override
	public Loader<List<NavigationItem>> onCreateLoader(int id, Bundle args) {
    	// Loads only the children of the root item, keyed by the app id and the root item's id.
    	return new NavigationItem.NavigationItemLoader(getActivity(), _appId, _rootNavigationItem.getId());
	}

	@Override
	public void onLoadFinished(Loader<List<NavigationItem>> loader, List<NavigationItem> items) {
        // The adapter is cleared first, so a reload replaces the rows instead of appending to
        // them. A null result leaves an empty list, but the list is still shown.
        _adapter.clear();
		if (items != null) {
			for (NavigationItem item : items) {
                _adapter.add(item);
			}
		}

		//show the list
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

	@Override
	public void onLoaderReset(Loader<List<NavigationItem>> loader) {
		// Empties the adapter so it keeps no items from a loader whose data is no longer valid.
		_adapter.clear();
	}

	/**
	 * Repeating the current state returns at once, so animations are not restarted. When showing
	 * the list, the progress container becomes GONE while the list becomes VISIBLE. When hiding
	 * it, the list is only INVISIBLE, so it keeps its layout space under the visible progress
	 * container.
	 */
	private void setListShown(boolean shown, boolean animate){
        if (_listShown == shown) {
            return;
        }
        _listShown = shown;
         
        if(shown){
            if(animate){
            	_progressContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(),
                                android.R.anim.fade_out));
            	_listContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), 
                                android.R.anim.fade_in));
            }
            _progressContainer.setVisibility(View.GONE);
            _listContainer.setVisibility(View.VISIBLE);
        } else {
            if(animate){
            	_progressContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), 
                                android.R.anim.fade_in));
            	_listContainer.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(),
                                android.R.anim.fade_out));
            }
            _progressContainer.setVisibility(View.VISIBLE);
            _listContainer.setVisibility(View.INVISIBLE);
        }
    } 
}
