package com.ralrodex.common.species;

import com.ralrodex.common.Constants;

import java.util.List;

public class SpeciesUtils {

	/**
	 * @param id The Species _id
	 * @return If the id represents an unidentified species
	 */
	public static boolean isUnidentifiedSpecies(String id) {
		return id.equals(Constants.UNIDENTIFIED_SPECIES_ID);
	}

	/**
	 * Checks whether a species may be added to a record without duplicating one already used.
	 * Unidentified species are always accepted.
	 *
	 * @param idsUsed   The ids used for the record
	 * @param toBeAdded The species to be added
	 * @return False if the species should be skipped, true otherwise
	 */
	public static boolean isUniqueSpecies(List<String> idsUsed, Species toBeAdded) {
		// A null list or species is treated as "skip", not as unique.
		if (idsUsed == null || toBeAdded == null) {
			return false;
		}

		// An empty list accepts anything. The unidentified species may repeat any number of times.
		return idsUsed.isEmpty() || isUnidentifiedSpecies(toBeAdded.id) || !idsUsed.contains(toBeAdded.id);
	}

}
