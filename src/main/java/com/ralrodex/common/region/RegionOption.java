/*
 * Lists region keys as constants, each carrying the camelCase text used for it, which toString
 * returns in place of the constant name.
 */
package com.ralrodex.common.region;

public enum RegionOption {
    AFRICA("africa"),
    SOUTHERN_AFRICA("southernAfrica"),
    WESTERN_AFRICA("westernAfrica"),
    EASTERN_AFRICA("easternAfrica"),
    NORTHERN_AFRICA("northernAfrica"),
    HORN_OF_AFRICA("hornOfAfrica"),
    GULF_OF_GUINEA_ISLANDS("gulfOfGuineaIslands"),
    MADAGASCAR("madagascar"),
    MAURITIUS_AND_REUNION("mauritiusAndReunion"),
    INDIAN_OCEAN("indianOcean"),
    CHRISTMAS_AND_COCOS_ISLANDS("christmasAndCocosIslands"),
    COMOROS_AND_MAYOTTE("comorosAndMayotte"),
    MALDIVES_SEYCHELLES_AND_BRITISH_INDIAN_OCEAN_TERRITORY("maldivesSeychellesAndBritishIndianOceanTerritory"),
    MACARONESIA("macaronesia"),
    ASIA("asia"),
    MIDDLE_EAST("middleEast"),
    INDIAN_SUBCONTINENT("indianSubcontinent"),
    AUSTRALASIA("australasia"),
    NEW_ZEALAND("newZealand"),
    ANTARCTIC("antarctic"),
    SOUTHERN_OCEANS_AND_ANTARCTICA("southernOceansAndAntarctica"),
    AUSTRALIA("australia"),
    EUROPE("europe"),
    BRITISH_ISLANDS("britishIslands"),
    NORTH_AMERICA("northAmerica"),
    UNITED_STATES("unitedStates"),
    INDONESIA("indonesia"),
    FLOCK17("flock17"),
    INDOCHINA("indochina"),
    WESTERN_EUROPE("westernEurope"),
    EASTERN_EUROPE("easternEurope"),
    BORNEO("borneo"),
    MICRONESIA("micronesia"),
    MARIANA_ISLANDS("marianaIslands"),
    PALAU("palau"),
    /**
     * The text reads federatedStatesOfMicronesia while the constant reads STATE, so code
     * converting from text must compare against toString, not name().
     */
    FEDERATED_STATE_OF_MICRONESIA("federatedStatesOfMicronesia"),
    MARSHAL_ISLANDS("marshalIslands"),
    NAURU("nauru"),
    KIRIBATI("kiribati"),
    ISLAND_OF_NEW_GUINEA("islandOfNewGuinea"),
    MELANESIA("melanesia"),
    PAPUA_NEW_GUINEA("papuaNewGuinea"),
    WESTERN_NEW_GUINEA("westernNewGuinea"),
    NEW_CALEDONIA("newCaledonia"),
    SOLOMON_ISLANDS("solomonIslands"),
    VANUATU("vanuatu"),
    FIJI("fiji");

    /**
     * The key text; SOUTHERN_AFRICA's value equals Region.SNA.
     */
    private final String text;

    RegionOption(String text) {
        this.text = text;
    }

    /**
     * Because this returns the text, string concatenation and String.valueOf give "southernAfrica"
     * for SOUTHERN_AFRICA rather than the constant name.
     */
    @Override
    public String toString() {
        return text;
    }
}
