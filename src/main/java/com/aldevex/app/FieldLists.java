package com.aldevex.app;

/**
 * The search form's fields (the views' tags) that each listType shows.
 */
public class FieldLists {

    /** Search now (listType 16): the main fields only. */
    private static final String[] QUICK_SEARCH = {
            "user_age_from", "user_age_to", "user_marital_status", "user_height_from", "user_height_to",
            "user_education", "user_occupation", "caste_name", "user_country_living_in",
            "user_native_state", "user_native_district"
    };

    /** The full search form (listType 0 and any other). */
    private static final String[] ADVANCED_SEARCH = {
            "user_age_from", "user_age_to", "user_marital_status", "user_have_children",
            "user_height_from", "user_height_to", "user_body_type", "user_complexion",
            "user_physical_status", "status_keyword", "user_education_level", "edu_search_type",
            "user_education", "edu_keyword", "user_employed_in", "user_occupation",
            "user_working_country", "user_working_state", "religion_name", "caste_name", "star_name",
            "suddha_jathakam", "chovva_dosham", "user_family_type", "user_family_status",
            "user_religious_interest", "user_annual_income", "user_country_living_in",
            "user_native_state", "user_native_district"
    };

    public static String[] getFields(int listType) {
        return listType == 16 ? QUICK_SEARCH : ADVANCED_SEARCH;
    }
}
