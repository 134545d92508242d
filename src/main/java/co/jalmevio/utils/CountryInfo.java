/*
 * Holds one dialing-code entry of region code, display name and numeric code, shown as its name
 * plus code and sorted by name alone.
 */
package co.jalmevio.utils;

public class CountryInfo implements Comparable<CountryInfo>{
    String region;          //ISO 3166‑1 alpha‑2 country code
    String countryName;     //display country name
    int code;
    String displayInfo;     //display information



    public CountryInfo(String region, String countryName, int code) {
        this.code = code;
        this.region = region;
        this.countryName = countryName;
        // Computed once here, so toString gives "Portugal (+351)" for name Portugal and code 351
        // even if fields change later.
        this.displayInfo = countryName + " (+" + code + ")";
    }

    @Override
    public String toString(){
        return displayInfo;
    }

    public int getCode(){
        return code;
    }

    @Override
    public int compareTo(CountryInfo another) {
        return (this.countryName.compareTo(another.countryName));
    }

    public String getRegion() {
        return region;
    }
}
