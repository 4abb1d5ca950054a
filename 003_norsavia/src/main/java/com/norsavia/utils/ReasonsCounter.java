/*
 * Tallies rejection reasons with a count per reason string, next to separate running totals of
 * processed, rejected and successful items, and renders the reasons as text ordered by count.
 * addRejected feeds both the rejected total and the reason map; getTopReasons sorts the map in
 * place before reading it.
 */
package com.norsavia.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReasonsCounter {
	private HashMap<String, Integer> map;
	private int numProcessed = 0;
	private int numRejected = 0;
	private int numSuccessful = 0;
	
	public ReasonsCounter() {
		map = new HashMap<String, Integer>();
	}
	
	/**
	 * Only the per-reason counts are combined, summing values for reasons present in both; the
	 * three totals of from are not added here.
	 */
	public void merge(final ReasonsCounter from) {
		from.map.forEach((key, value) -> {
			final Integer integer = map.merge(key, value, Integer::sum);
		});
	}
	
	public void addRejected(final String reason) {
		numRejected++;
		// A reason seen for the first time starts at 1; a null reason is counted too, since both
		// map types used here accept a null key.
		if (map.get(reason) == null) {
			map.put(reason, 1);
		}
		else {
			map.put(reason, map.get(reason) + 1);
		}
	}
	
	public void addProcessed() {
	    numProcessed++;
	}
	
	public void addSuccessful() {
	    numSuccessful++;
	}
	
	public void removeSuccessful() {
        numSuccessful--;
    }
	
	public void sort() {
		List<Map.Entry<String,Integer>> list = new LinkedList<>( map.entrySet() );
		// Orders by descending count; Collections.sort is stable, so reasons with equal counts
		// keep their previous relative order.
		Collections.sort( list, ( Map.Entry<String,Integer> o1, Map.Entry<String,Integer> o2 ) -> ( -1*( o1.getValue() ).compareTo( o2.getValue() ) ) );
		// The LinkedHashMap keeps the sorted order for iteration, but a reason first added later
		// is appended at the end, so the order holds only until the next sort.
		HashMap<String,Integer> sortedHashMap = new LinkedHashMap<>();
		list.forEach(entry -> sortedHashMap.put(entry.getKey(), entry.getValue()));
		map = sortedHashMap;
	}
	
	public String getTopReasons() {
		// Passing the map size lists every reason and never reaches the etc... line, because the
		// iterator is exhausted when i reaches that size.
		return getTopReasons(map.size());
	}
	
	public String getTopReasons(final int numReasons) {
		if (map.isEmpty()) {
			return "no patterns rejected";
		}
		sort();
		String result = "";
		final Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
		
		// The loop runs one step past numReasons to detect entries left over. With counts a=5 and
		// b=3 and numReasons 2, the result is a - 5 patterns, a newline, then b - 3 patterns. With
		// numReasons 0 the result is only etc... plus a newline, and a negative value returns an
		// empty string.
		for (int i = 0; i <= numReasons && it.hasNext(); i++) {
			if (i == numReasons) {
				result += "etc...\n";
				break;
			}
			final Map.Entry<String, Integer> entry = it.next();
			result += entry.getKey() + " - " + entry.getValue() + " patterns";
			if (i < numReasons - 1) {
				result += "\n";
			}
		}
		return result;
		
	}
	
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	public int size() {
		return map.size();
	}
	
	public int getNumRejected() {
		return numRejected;
	}
	
	public int getNumProcessed() {
	    return numProcessed;
	}
	
	public int getNumSuccessful() {
        return numSuccessful;
    }
}
