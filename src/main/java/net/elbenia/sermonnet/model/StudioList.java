/*
 * Keeps Studio objects in insertion order in one shared list, with lookup by index. Adding from
 * JSON parses the studio and saves it through Studio.fromJSON before adding it.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory list of studios; getInstance gives one shared for the process, created on first use.
 */
public class StudioList {
	private List<Studio> studios = new ArrayList<Studio>();
    private static StudioList instance;

    /**
     * The first call creates the instance, and every later call returns that same one.
     */
    public static StudioList getInstance(){
        if (instance == null){
            instance = new StudioList();
        }
        return instance;
    }

	/**
	 * Keeps the caller's list itself, so later adds and clears change that list.
	 */
	public void setStudios(ArrayList<Studio> studios){
        this.studios = studios;
    }
	public boolean addStudio(Studio studio){
		studios.add(studio);
		return true;
	}
	/**
	 * Returns false and adds nothing when parsing throws JSONException. Any rows written before
	 * the failure stay stored.
	 */
	public boolean addStudio(JSONObject json){
		try {
			studios.add(Studio.fromJSON(json));
			return true;
		} catch (JSONException e) {
			Log.e("Sermon", e.getMessage());
			return false;
		}
	}
	
	/**
	 * An index outside 0..getCount()-1 throws IndexOutOfBoundsException.
	 */
	public Studio getStudio(int location){
		return (studios.get(location));
	}
	
	public void clearList(){
		studios.clear();
	}
	
	public int getCount(){
		return studios.size();
	}


}
