package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The small location table the stand-in ships with: countries (lookup "Country" ids), their
 * regions and places with coordinates. countryDepthTypeId: 1 = the country alone, 2 = search a
 * place by postcode/zip/city (placeDisplayTypeId 20/21/22), 3 = pick a region from a list.
 * A country without a currency has no feature prices (billing answers feature_price_empty).
 */
final class Places {

    static final class Country {
        final int id, depth, placeDisplay;
        final String code, name, currency, symbol;
        final double lat, lon;

        Country(int id, String code, String name, int depth, int placeDisplay, String currency, String symbol, double lat, double lon) {
            this.id = id; this.code = code; this.name = name; this.depth = depth; this.placeDisplay = placeDisplay;
            this.currency = currency; this.symbol = symbol; this.lat = lat; this.lon = lon;
        }
    }

    static final class Region {
        final int id, countryId;
        final String name;
        final double lat, lon;

        Region(int id, int countryId, String name, double lat, double lon) {
            this.id = id; this.countryId = countryId; this.name = name; this.lat = lat; this.lon = lon;
        }
    }

    static final class Place {
        final int id, regionId;
        final String name, postcode;
        final double lat, lon;

        Place(int id, int regionId, String name, String postcode, double lat, double lon) {
            this.id = id; this.regionId = regionId; this.name = name; this.postcode = postcode; this.lat = lat; this.lon = lon;
        }
    }

    static final List<Country> COUNTRIES = new ArrayList<>();
    static final List<Region> REGIONS = new ArrayList<>();
    static final List<Place> PLACES = new ArrayList<>();

    static {
        COUNTRIES.add(new Country(14, "AU", "Australia", 3, 0, "AUD", "$", -25.27, 133.78));
        COUNTRIES.add(new Country(233, "US", "United States", 2, 21, "USD", "$", 39.83, -98.58));
        COUNTRIES.add(new Country(228, "GB", "United Kingdom", 2, 20, "GBP", "\u00a3", 54.0, -2.0));
        COUNTRIES.add(new Country(194, "SG", "Singapore", 1, 0, null, null, 1.29, 103.85));
        COUNTRIES.add(new Country(11, "AR", "Argentina", 1, 0, null, null, -38.42, -63.62));
        COUNTRIES.add(new Country(40, "CA", "Canada", 1, 0, null, null, 56.13, -106.35));
        COUNTRIES.add(new Country(77, "FR", "France", 1, 0, null, null, 46.23, 2.21));
        COUNTRIES.add(new Country(96, "DE", "Germany", 1, 0, null, null, 51.17, 10.45));
        COUNTRIES.add(new Country(110, "IN", "India", 1, 0, null, null, 20.59, 78.96));
        COUNTRIES.add(new Country(171, "NZ", "New Zealand", 1, 0, null, null, -40.90, 174.89));

        REGIONS.add(new Region(101, 14, "New South Wales", -33.87, 151.21));
        REGIONS.add(new Region(102, 14, "Victoria", -37.81, 144.96));
        REGIONS.add(new Region(103, 14, "Queensland", -27.47, 153.03));
        REGIONS.add(new Region(201, 233, "California", 36.78, -119.42));
        REGIONS.add(new Region(202, 233, "New York", 40.71, -74.01));
        REGIONS.add(new Region(301, 228, "England", 52.36, -1.17));

        PLACES.add(new Place(1001, 101, "Sydney", "2000", -33.87, 151.21));
        PLACES.add(new Place(1002, 101, "Newcastle", "2300", -32.93, 151.78));
        PLACES.add(new Place(1003, 102, "Melbourne", "3000", -37.81, 144.96));
        PLACES.add(new Place(1004, 102, "Geelong", "3220", -38.15, 144.36));
        PLACES.add(new Place(1005, 103, "Brisbane", "4000", -27.47, 153.03));
        PLACES.add(new Place(2001, 201, "San Francisco", "94103", 37.77, -122.42));
        PLACES.add(new Place(2002, 201, "Los Angeles", "90012", 34.05, -118.24));
        PLACES.add(new Place(2003, 202, "New York", "10001", 40.75, -73.99));
        PLACES.add(new Place(3001, 301, "London", "SW1A", 51.50, -0.14));
        PLACES.add(new Place(3002, 301, "Manchester", "M1", 53.48, -2.24));
    }

    private Places() {
    }

    static Country country(int id) {
        for (Country c : COUNTRIES) if (c.id == id) return c;
        return null;
    }

    static Country country(String code) {
        for (Country c : COUNTRIES) if (c.code.equalsIgnoreCase(code)) return c;
        return null;
    }

    static Region region(int id) {
        for (Region r : REGIONS) if (r.id == id) return r;
        return null;
    }

    static Place place(int id) {
        for (Place p : PLACES) if (p.id == id) return p;
        return null;
    }

    static List<Region> regions(int countryId) {
        List<Region> out = new ArrayList<>();
        for (Region r : REGIONS) if (r.countryId == countryId) out.add(r);
        return out;
    }

    /** Places of the country whose name or postcode starts with the text (case-insensitive). */
    static List<Place> search(int countryId, String text) {
        List<Place> out = new ArrayList<>();
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return out;
        for (Place p : PLACES) {
            Region r = region(p.regionId);
            if (r.countryId == countryId && (p.name.toLowerCase(Locale.ROOT).startsWith(t)
                    || p.postcode.toLowerCase(Locale.ROOT).startsWith(t))) out.add(p);
        }
        return out;
    }

    /** Kilometres between two points (haversine). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lookup "SeekingRangeType" id, which is the distance in kilometres; 0 means any distance. */
    static double rangeKm(int seekingRangeId) {
        return Math.max(seekingRangeId, 0);
    }
}
