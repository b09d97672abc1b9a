/*
 * Keeps two persisted lists of repository paths, one for recently used and one for currently open,
 * each in its own preferences file as a serialized String array. Each list is reached through a
 * lazily created static instance. Every change reads the whole list from disk, edits it and writes
 * it back while holding the instance's lock. justOpened and justClosed move a path between the two
 * lists, and fillMenu turns a list into OpenRepositoryFileAction menu items.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

public class RecentlyUsedSupport {

	/**
	 * Group id that fillMenu appends into, so any menu passed to fillMenu needs a GroupMarker with
	 * this id.
	 */
	public static final String MB_RECENTLY_USED = "recently_used";
	public static final String MB_RECENTLY_USED_END = "recently_used_end";
	private final String _file_name;
	private RecentlyUsedSupport(String file_name){
		_file_name = file_name;
	}

	/**
	 * Returns a new mutable list on each call. A missing or unreadable file gives an empty list,
	 * so the first run starts with no entries.
	 */
	public synchronized List<String> getList(){
		String recently_used = SystemProperties.getPreferencesFile(_file_name);
		try {
			// the paths are persisted as a serialized string array
			String [] persisted = (String [])SerializationUtils.deserialize(new File(recently_used), ClassLoader.getSystemClassLoader());
			return new ArrayList<String>(Arrays.asList(persisted));
		} catch (FileNotFoundException e){
			Debug.log.out("RecentlyUsedSupport - file not found, first time running Load Tester?");
		} catch (Exception e){
			Debug.log.out("Couldn't read recently used file list - ", e);
		}
		return new ArrayList<String>();
	}

	/**
	 * Replaces the stored list with the given one; write failures are only logged.
	 */
	public synchronized void setList(final List<String> recently_used){
		String recently_used_file = SystemProperties.getPreferencesFile(_file_name);
		try{
			String [] persist = recently_used.toArray(StringUtils.EMPTY_STRING_ARRAY);
			SerializationUtils.serializeToFile(persist, new File(recently_used_file));
		}catch(Exception e){
			Debug.log.out("Couldn't write recently used file list - ", e);
		}
	}

	/**
	 * Removing the path before inserting it at index 0 keeps exactly one copy, at the front.
	 */
	public synchronized void addPath(final String new_recently_used){
		List<String> recently_used = getList();
 		recently_used.remove(new_recently_used);
		recently_used.add(0, new_recently_used);

		//clean up recently used list: list keeps at most 9 entries and references to files that do not exist
		//anymore are auto-removed
		Iterator<String> i = recently_used.iterator();
		// n counts every entry visited, including missing files, and entries are kept only while n
		// is below 10. With twelve existing files, entries ten to twelve are dropped. A just-added
		// path whose file does not exist is dropped too.
		for(int n = 0; i.hasNext(); ){
			n++;
			if(new File(i.next()).exists() && n < 10) continue;
			i.remove(); //clean up - no longer points to file that exists or list has reached its limit
		}

		setList(recently_used);
	}

	public synchronized void removePath(final String stale_recently_used){
		List<String> recently_used = getList();
		recently_used.remove(stale_recently_used);
		setList(recently_used);
	}

	/**
	 * The limit is checked after each append, so a non-empty list always adds at least one item
	 * even when limit is zero.
	 */
	public synchronized void fillMenu(final IContributionManager menu, final boolean short_description, int limit){
		for(String filepath : getList()){
			ActionContributionItem item = new ActionContributionItem(new OpenRepositoryFileAction(filepath, short_description, 16));
			item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			menu.appendToGroup(MB_RECENTLY_USED, item);
			if(--limit <= 0) break;
		}
	}

	/**
	 * The no-path Open Repository action has a null file path, and this is how it is told apart
	 * from recently-used entries.
	 */
	public static boolean isRecentlyUsedItem(IContributionItem item){
		// if it's an OpenRepositoryFileAction with a FilePath, it's a recently used item
		if(!(item instanceof ActionContributionItem)){
			return false;
		}
		IAction action = ((ActionContributionItem)item).getAction();
		if(!(action instanceof OpenRepositoryFileAction)){
			return false;
		}
		OpenRepositoryFileAction open_action = (OpenRepositoryFileAction)action;
		return (open_action.getFilePath() != null);
	}

	public MenuManager createMenu(){
        MenuManager menu = new MenuManager(TextFactory.getText("Recently_Used"));
        // The menu is emptied each time it is shown, so the list is re-read from disk and the
        // group marker must be added again before fillMenu appends to it.
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(new IMenuListener() {
			@Override
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(new GroupMarker(MB_RECENTLY_USED));
				fillMenu(manager, false, 10);
            }
        });
		return menu;
	}

	/**
	 * One lazily created instance per preferences file, guarded by the class lock in the getters
	 * below.
	 */
	private static RecentlyUsedSupport _recently_used = null;
	private static RecentlyUsedSupport _currently_used = null;

	public static synchronized RecentlyUsedSupport getRecentlyUsedInstance(){
		if (_recently_used == null){
			_recently_used = new RecentlyUsedSupport("recently_used.jso");
		}
		return _recently_used;
	}
	public static synchronized RecentlyUsedSupport getCurrentlyUsedInstance(){
		if (_currently_used == null){
			_currently_used = new RecentlyUsedSupport("currently_used.jso");
		}
		return _currently_used;
	}
	/**
	 * A newly opened path is added to the front of the currently-used list and removed from the
	 * recently-used list.
	 */
	public static void justOpened(String filePath) {
		getCurrentlyUsedInstance().addPath(filePath);
		getRecentlyUsedInstance().removePath(filePath);
	}
	/**
	 * A closed path leaves the currently-used list and moves to the front of the recently-used
	 * list.
	 */
	public static void justClosed(String filePath) {
		getCurrentlyUsedInstance().removePath(filePath);
		getRecentlyUsedInstance().addPath(filePath);
	}

}
