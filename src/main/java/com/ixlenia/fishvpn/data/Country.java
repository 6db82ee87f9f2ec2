/*
 * Holds a fixed table of countries with ISO code, English name, dialling code and flag drawable,
 * plus lookups into it by ISO code, name, locale or SIM country. Lookups by code binary-search
 * COUNTRIES with ISOCodeComparator, so that array must stay sorted by code, while lookups by name
 * scan it in order. Instances can also be built empty and filled through setters, with
 * loadFlagByCode resolving a flag from the code.
 */
package com.ixlenia.fishvpn.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixlenia.fishvpn.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This class contains a list of countries and their calling codes as well
 * as methods for getting the country name from country code, and vice versa.
 *
 */
public class Country {
    private String            code;
    private String            name;
    private String            dialCode;
    /**
     * -1 marks a flag that is not yet set; loadFlagByCode only does a lookup while the field holds
     * this value.
     */
    private int               flag  = -1;
    /**
     * Built lazily by getAllCountries and then shared by every caller.
     */
    private static List<Country> allCountriesList;
    /**
     * Must stay in ascending order of code (AR, AU, BR, ...) because getCountryByISO uses
     * Arrays.binarySearch; an entry out of order can make lookups of its own or neighbouring codes
     * return null.
     */
    public static final Country[] COUNTRIES =
        new Country[] {
            new Country("AR", "Argentina", "+54", R.drawable.ar),
            new Country("AU", "Australia", "+61", R.drawable.au),
            new Country("BR", "Brazil", "+55", R.drawable.br),
            new Country("CA", "Canada", "+1", R.drawable.ca),
            new Country("CH", "Switzerland", "+41", R.drawable.ch),
            new Country("CN", "China", "+86", R.drawable.cn),
            new Country("DE", "Germany", "+49", R.drawable.de),
            new Country("ES", "Spain", "+34", R.drawable.es),
            new Country("FR", "France", "+33", R.drawable.fr),
            new Country("GB", "United Kingdom", "+44", R.drawable.gb),
            new Country("HK", "Hong Kong", "+852", R.drawable.hk),
            new Country("ID", "Indonesia", "+62", R.drawable.id),
            new Country("IE", "Ireland", "+353", R.drawable.ie),
            new Country("IN", "India", "+91", R.drawable.in),
            new Country("JP", "Japan", "+81", R.drawable.jp),
            new Country("KR", "South Korea", "+82", R.drawable.kr),
            new Country("NL", "Netherlands", "+31", R.drawable.nl),
            new Country("RU", "Russia", "+7", R.drawable.ru),
            new Country("SE", "Sweden", "+46", R.drawable.se),
            new Country("SG", "Singapore", "+65", R.drawable.sg),
            new Country("TW", "Taiwan", "+886", R.drawable.tw),
            new Country("UA", "Ukraine", "+380", R.drawable.ua),
            new Country("UM", "U.S. Minor Outlying Islands", "", R.drawable.um),
            new Country("US", "United States", "+1", R.drawable.us),
            new Country("ZA", "South Africa", "+27", R.drawable.za)
        };

    public static class ISOCodeComparator implements Comparator<Country> {
        /**
         * String.compareTo is case-sensitive, which is why getCountryByISO uppercases its key to
         * match the uppercase codes in the table.
         */
        public int compare(Country first, Country second) {
            return first.code.compareTo(second.code);
        }
    }

    public static class NameComparator implements Comparator<Country> {
        public int compare(Country first, Country second) {
            return first.name.compareTo(second.name);
        }
    }

    public Country() {
    }

    public Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
        // A missing name is filled from the display name of a locale with this country code, e.g.
        // "DE" gives the country name in the device's default language; an existing name is kept.
        if (TextUtils.isEmpty(name)) {
            name = new Locale("", code).getDisplayName();
        }
    }

    public String getName() {
        return name;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void loadFlagByCode(Context context) {
        if (flag != -1) {
            return;
        }
        try {
            // The resource name is the lowercased code, e.g. "GB" looks up drawable "gb";
            // Resources.getIdentifier returns 0 when no such drawable exists, so flag can end up 0
            // rather than -1.
            this.flag = context.getResources()
                    .getIdentifier(code.toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            flag = -1;
        }
    }

    public static List<Country> getAllCountries() {
        if (allCountriesList == null) {
            // Arrays.asList gives a fixed-size list backed by COUNTRIES, so adding to or removing
            // from it throws.
            allCountriesList = Arrays.asList(COUNTRIES);
        }
        return allCountriesList;
    }

    public static Country getCountryByISO(String iso) {
        Country temp = new Country();
        // Uppercasing lets "de" match "DE"; setCode also fills temp's name, which the comparator
        // ignores. A code not in the table, such as "XX", yields a negative position and so null.
        temp.setCode(iso.toUpperCase(Locale.ENGLISH));
        int pos = Arrays.binarySearch(COUNTRIES, temp, new ISOCodeComparator());
        return pos < 0 ? null : COUNTRIES[pos];
    }

    public static Country getCountryByName(String name) {
        for (Country c : COUNTRIES) {
            // The match is exact and case-sensitive against the English names in COUNTRIES, e.g.
            // "Germany" but not "germany".
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    public static Country getCountryByLocale(Locale locale) {
        // getCountryByISO uppercases the lowered code again, so the result depends only on the
        // locale's country code.
        return getCountryByISO(locale.getCountry().toLowerCase());
    }

    public static Country getCountryFromSIM(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any SIM state other than absent leads to a lookup by the SIM's country ISO; null comes
        // back when no SIM is present or when that code is not in the table.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            return getCountryByISO(telephonyManager.getSimCountryIso());
        }
        return null;
    }
}
