package com.brinetia.brinetia.game;

import java.util.LinkedList;
import java.util.List;

// The point of this class is to minimize the amount of data (black box variables like imageUrl)
// stored, while simultaneously being able to restore game data from the server (pid).
public class SaveGame {
	public String pid;

	public long firstSeen;

	// Corresponds to whether or not the badge shows
	public boolean isNew;

	public SaveGame(String PID) {
		pid = PID;
		firstSeen = System.currentTimeMillis();
		// isNew is false by default and needs to be updated when loading this from a BaseGame!
	}

	public static boolean contains(List<SaveGame> list, String query) {
		if(list == null) return false;
		for(SaveGame element : list) {
			if(element.pid != null && element.pid.equals(query)) return true;
		}
		return false;
	}

	public static LinkedList<SaveGame> convert(List<Game> gameList) {
		LinkedList<SaveGame> sgList = new LinkedList<>();
		if(gameList == null) return sgList;
		for(Game g : gameList) {
			SaveGame sg = new SaveGame(g.packageNumber);
			sg.isNew = g.isNew;
			sgList.add(sg);
		}
		return sgList;
	}

	public static SaveGame get(List<SaveGame> list, String query) {
		if(list == null) return null;
		for(SaveGame element : list) {
			if(element.pid != null && element.pid.equals(query)) return element;
		}
		return null;
	}
}
