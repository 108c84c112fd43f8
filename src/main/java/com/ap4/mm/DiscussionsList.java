/*
 * Keeps one process-wide list of discussions in a static field and trims a given list to at most
 * NUMBER_DISCUSSIONS_ON_CARD items for a card.
 */
package com.ap4.mm;

import com.ap4.mm.model.Discussion;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe onde esta a lista das discussoes
 *
 */
public class DiscussionsList {

	public static int NUMBER_DISCUSSIONS_ON_CARD = 5;
	/**
	 * A listagem de discussoes
	 */
	private static List<Discussion> listDiscussion = new ArrayList<Discussion>();

	public static List<Discussion> getListDiscussion() {
		return listDiscussion;
	}

	public static void setListDiscussion(List<Discussion> listDiscussion) {
		DiscussionsList.listDiscussion = listDiscussion;
	}

	public static List<Discussion> getAllDiscussionsForCard(List<Discussion> list){
		List<Discussion> response = new ArrayList<Discussion>();

		// Returns a subList view of the given list, not a copy, so changes in one show in the
		// other; with 3 items all 3 come back, with 8 only the first 5.
		if(list.size() > NUMBER_DISCUSSIONS_ON_CARD){
			response = list.subList(0, NUMBER_DISCUSSIONS_ON_CARD);
		}else
			response = list.subList(0, list.size());

		return response;
	}
}
