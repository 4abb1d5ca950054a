/*
 * Every method locks the set, so adds from the search thread and reads or clears from other
 * threads do not interleave. Insertion keeps the list sorted, so no separate sort is needed.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.genetictrainer.TrainerResultItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The best results of a genetic trainer, best first, at most maxItems of them; the model file of
 * a result that drops out is deleted.
 */
public class GeneticTrainerResultSet {
	private final int maxItems;
	private final ArrayList<TrainerResultItem> items = new ArrayList<>();
	private final GeneticTrainerResultItemComparator comparator = new GeneticTrainerResultItemComparator();

	public GeneticTrainerResultSet(int maxItems) {
		// The limit is at least one, even when a zero or negative size is configured.
		this.maxItems = Math.max(1, maxItems);
	}

	public synchronized void add(TrainerResultItem item) {
		int at = 0;
		// Walks past every item ranked at or above the new one, so among equal fitness the earlier
		// arrival stays ahead.
		while (at < items.size() && comparator.compare(items.get(at), item) <= 0)
			at++;
		items.add(at, item);
		while (items.size() > maxItems)
			new File(items.remove(items.size() - 1).getModelFile()).delete();
	}

	/**
	 * A copy of the results, best first.
	 */
	public synchronized List<TrainerResultItem> getResultItems() {
		return new ArrayList<>(items);
	}

	/**
	 * Drops all results and deletes their model files.
	 */
	public synchronized void clear() {
		for (TrainerResultItem item : items)
			new File(item.getModelFile()).delete();
		items.clear();
	}
}
