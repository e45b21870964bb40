package com.cyvefen;

//class used for the Json Settings from parseJson
public class BeaconSettings {
    /**
     * Fields are filled from JSON keys of the same names.
     */
    public String urlBase;
    public String landingPage;
    public int updateInterval;
    public int fadeDuration;
    public boolean vibrationAlert ;
    public boolean hideAutoplay;


}
