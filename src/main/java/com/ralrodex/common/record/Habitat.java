/*
 * Converts stored habitat codes into enum constants and resolves display labels from string
 * resources prefixed "habitat_". Current codes run contiguously from 20 to 130. Any code below 20
 * is treated as part of an older scheme and routed through a separate switch that maps it onto a
 * current constant. When no resource exists, labels fall back to the lowercase constant name and
 * an error is logged.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum Habitat {
    /**
     * NOT_SPECIFIED uses 20, not 0, because codes below 20 go to the older-scheme mapping; a
     * constant given a code below 20 would not be returned by getEnumFromInt for that code.
     */
    NOT_SPECIFIED(20),
    OTHER_UNKNOWN(21),
    OTHER_OTHER(22),
    OTHER_INTRODUCED_VEGETATION(23),
    FOREST_BOREAL(24),
    FOREST_SUBARCTIC(25),
    FOREST_SUBANTARCTIC(26),
    FOREST_TEMPERATE(27),
    FOREST_DRY_TROPICAL_SUB(28),
    FOREST_MOIST_LOWLAND_TROPICAL_SUB(29),
    FOREST_MANGROVE_TROPICAL_SUB(30),
    FOREST_SWAMP_TROPICAL_SUB(31),
    FOREST_MOIST_MONTANE_TROPICAL_SUB(32),
    SAVANNA_DRY(33),
    SAVANNA_MOIST(34),
    SHRUBLAND_SUBARCTIC(35),
    SHRUBLAND_SUBANTARCTIC(36),
    SHRUBLAND_BOREAL(37),
    SHRUBLAND_TEMPERATE(38),
    SHRUBLAND_DRY_TROPICAL_SUB(39),
    SHRUBLAND_MOIST_TROPICAL_SUB(40),
    SHRUBLAND_HIGH_ALTITUDE_TROPICAL_SUB(41),
    SHRUBLAND_MEDITERRANEAN(42),
    GRASSLAND_TUNDRA(43),
    GRASSLAND_SUBARCTIC(44),
    GRASSLAND_SUBANTARCTIC(45),
    GRASSLAND_TEMPERATE(46),
    GRASSLAND_DRY_LOWLAND_TROPICAL_SUB(47),
    GRASSLAND_SEASONAL_WET_TROPICAL_SUB(48),
    GRASSLAND_HIGH_ALTITUDE_TROPICAL_SUB(49),
    INLAND_WETLAND_RIVERS_PERMANENT(50),
    INLAND_WETLAND_RIVERS_TEMP(51),
    INLAND_WETLAND_SHRUB(52),
    INLAND_WETLAND_BOGS(53),
    INLAND_WETLAND_FRESHWATER_LAKES_PERMANENT(54),
    INLAND_WETLAND_FRESHWATER_LAKES_TEMP(55),
    INLAND_WETLAND_FRESHWATER_MARSH_PERMANENT(56),
    INLAND_WETLAND_FRESHWATER_MARSH_TEMP(57),
    INLAND_WETLAND_FRESHWATER_SPRING(58),
    INLAND_WETLAND_TUNDRA(59),
    INLAND_WETLAND_ALPINE(60),
    INLAND_WETLAND_GEOTHERMAL(61),
    INLAND_WETLAND_DELTAS_PERMANENT(62),
    INLAND_WETLAND_SALINE_LAKES_PERMANENT(63),
    INLAND_WETLAND_SALINE_LAKES_TEMP(64),
    INLAND_WETLAND_SALINE_MARSHES_PERMANENT(65),
    INLAND_WETLAND_SALINE_MARSHES_TEMP(66),
    INLAND_WETLAND_KARST(67),
    ROCKY_AREAS_CLIFFS(68),
    SUBTERRANEAN_CAVES(69),
    SUBTERRANEAN_OTHER(70),
    DESERT_HOT(71),
    DESERT_TEMPERATE(72),
    DESERT_COLD(73),
        MARINE_NERITIC_PELAGIC(74),
        MARINE_NERITIC_SUBTIDAL_ROCK(75),
        MARINE_NERITIC_SUBTIDAL_ROCK_LOOSE(76),
        MARINE_NERITIC_SUBTIDAL_SANDY(77),
        MARINE_NERITIC_SUBTIDAL_SANDY_MUD(78),
        MARINE_NERITIC_SUBTIDAL_MUD(79),
        MARINE_NERITIC_KELP(80),
        MARINE_NERITIC_OUTER_REEF(81),
        MARINE_NERITIC_BACK_SLOPE(82),
        MARINE_NERITIC_FORESLOPE(83),
        MARINE_NERITIC_LAGOON(84),
        MARINE_NERITIC_INTER_REEF_SOFT_SUBSTRATE(85),
        MARINE_NERITIC_INTER_REEF_RUBBLE_SUBSTRATE(86),
        MARINE_NERITIC_SEAGRASS(87),
        MARINE_NERITIC_ESTUARIES(88),
    MARINE_OCEANIC_EPIPELAGIC(89),
    MARINE_OCEANIC_MESOPELAGIC(90),
    MARINE_OCEANIC_BATHYPELAGIC(91),
    MARINE_OCEANIC_ABYSSOPELAGIC(92),
    MARINE_DEEP_HARD_SUBTRATE(93),
    MARINE_DEEP_SOFT_SUBSTRATE(94),
    MARINE_DEEP_ABYSSAL_PLAIN(95),
    MARINE_DEEP_ABYSSAL_MOUNTAIN(96),
    MARINE_DEEP_HADAL(97),
    MARINE_DEEP_SEAMOUNT(98),
    MARINE_DEEP_DEAP_SEA_VENTS(99),
    MARINE_INTERTIDAL_ROCKY_SHORELINE(100),
    MARINE_INTERTIDAL_SANDY_SHORELINE(101),
    MARINE_INTERTIDAL_BEACHES(102),
    MARINE_INTERTIDAL_MUD_SHORELINE(103),
    MARINE_INTERTIDAL_SALT_MARSHES(104),
    MARINE_INTERTIDAL_TIDEPOOLS(105),
    MARINE_INTERTIDAL_MANGROVE(106),
    MARINE_COASTAL_SEA_CLIFFS(107),
    MARINE_COASTAL_COAST_CAVES(108),
    MARINE_COASTAL_COAST_DUNES(109),
    MARINE_COASTAL_COAST_LAKES_BRACKISH(110),
    MARINE_COASTAL_COAST_LAKES_FRESHWATER(111),
    ARTIFICIAL_TERRESTRIAL_ARABLE(112),
    ARTIFICIAL_TERRESTRIAL_PASTURE(113),
    ARTIFICIAL_TERRESTRIAL_PLANTATION(114),
    ARTIFICIAL_TERRESTRIAL_RURAL_GARDEN(115),
    ARTIFICIAL_TERRESTRIAL_URBAN(116),
    ARTIFICIAL_TERRESTRIAL_FORMER_FOREST(117),
    ARTIFICIAL_AQUATIC_WATER_STORAGE(118),
    ARTIFICIAL_AQUATIC_POND(119),
    ARTIFICIAL_AQUATIC_AQUACULTURE_POND(120),
    ARTIFICIAL_AQUATIC_SALT_EXPLORATION(121),
    ARTIFICIAL_AQUATIC_EXCAVAION_OPEN(122),
    ARTIFICIAL_AQUATIC_WASTEWATER_TREATMENT(123),
    ARTIFICIAL_AQUATIC_IRRIGATED(124),
    ARTIFICIAL_AQUATIC_SEASONAL_FLOOD(125),
    ARTIFICIAL_AQUATIC_CANALS(126),
    ARTIFICIAL_AQUATIC_KARST(127),
    ARTIFICIAL_AQUATIC_MARINE_ANTHROPOGENIC(128),
    ARTIFICIAL_AQUATIC_MARICULTURE_CAGES(129),
    /**
     * Stored records hold these numeric codes, so changing an existing code changes how saved
     * records are read; 130 is currently the highest code.
     */
    ARTIFICIAL_AQUATIC_MARICULTURE_PONDS(130);

    private static final String TAG = Habitat.class.getSimpleName();
    /**
     * Persisted code for the constant, returned by getValue; it is independent of the ordinal.
     */
    private final int value;

    private Habitat(int value) {
        this.value = value;
    }

    public static Habitat getEnumFromInt(int value) {
        // Old codes are translated one way: reading 10 returns
        // ARTIFICIAL_TERRESTRIAL_RURAL_GARDEN, whose getValue is 115, not 10. Negative codes also
        // take this branch.
        if(value < 20) {
            return getEnumFromOldInt(value);
        }
        // Codes of 20 or more are compared against each constant; a code above 130, such as 131,
        // matches nothing.
        for (Habitat entry : Habitat.values()) {
            if (entry.getValue() == value) {
                return entry;
            }
        }
        // Reached for unmatched codes of 20 or more, giving NOT_SPECIFIED, whose own code is 20.
        return NOT_SPECIFIED;
    }

    // Maps values of the older habitat scheme (below 20) onto the current entries
    private static Habitat getEnumFromOldInt(int value) {
        // Several old codes collapse onto one constant, so the original old code cannot be
        // recovered: 4 to 7 all become ARTIFICIAL_TERRESTRIAL_ARABLE, and 8, 9 and 11 to 14 all
        // become ARTIFICIAL_TERRESTRIAL_URBAN.
        switch (value) {
            case 0:
                return NOT_SPECIFIED;
            case 1:
                return SAVANNA_DRY;
            case 2:
                return GRASSLAND_HIGH_ALTITUDE_TROPICAL_SUB;
            case 3:
                return INLAND_WETLAND_RIVERS_PERMANENT;
            case 4:
            case 5:
            case 6:
            case 7:
                return ARTIFICIAL_TERRESTRIAL_ARABLE;
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
                return ARTIFICIAL_TERRESTRIAL_URBAN;
            case 10:
                return ARTIFICIAL_TERRESTRIAL_RURAL_GARDEN;
            case 15:
                return ARTIFICIAL_TERRESTRIAL_PLANTATION;
            // Covers old codes 16 to 19 and any negative code.
            default:
                return NOT_SPECIFIED;
        }
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        // For example DESERT_HOT looks up the string resource "habitat_desert_hot"; getIdentifier
        // returns 0 when it does not exist, which sends control to the fallback branch.
        int labelId = res.getIdentifier("habitat_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
        if(labelId != 0) {
            return res.getString(labelId);
        } else {
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + this.name());
            return this.name().toLowerCase();
        }
    }

    public int getValue() {
        return value;
    }
}
