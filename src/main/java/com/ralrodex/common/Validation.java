/*
 * Static checks on user-entered strings and on record lists. The string checks other than the
 * email and not-empty ones assume a non-null input, and each returns true only when the whole
 * string matches.
 */
package com.ralrodex.common;

import android.text.TextUtils;
import android.util.Patterns;

import com.ralrodex.common.record.Record;

import java.util.List;

public class Validation {

    /**
     * True as soon as any record has the unidentified species id; an empty list gives false.
     */
    public static boolean hasInvalidSpecies(List<Record> records) {
        for (Record r : records) {
            if (r.species.id.equals(Constants.UNIDENTIFIED_SPECIES_ID)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmailValid(String s) {

        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isEmailsValid(String s) {

        final String regExp = "\\s*,\\s*";
        String[] emails = s.split(regExp);
        boolean valid = true;
        for (String email : emails) {
            valid = isEmailValid(email);
            if (!valid) {
                break;
            }
        }
        return valid;
    }

    public static boolean isNameValid(String s) {

        return s.length() >= 2;
    }

    /**
     * Needs at least one word character, so "   " fails and " a " passes.
     */
    public static boolean isNotEmptyOrSpaces(String s) {
        return s != null && !s.isEmpty() && s.matches(".*\\w.*");
    }

    public static boolean isNumberValid(String s) {

        // An optional 0027, +27 or 0 prefix, then a non-zero digit and eight more digits; for
        // example, "+27821234567" passes.
        return s.matches("^(?:0027|\\+27|0)[1-9][0-9]{8}$");
    }

    public static boolean isObserverNumberValid(String s) {
        // Accepts one to seven digits only, with no sign or spaces.
        return !TextUtils.isEmpty(s) && s.matches("^[0-9]{1,7}$");
    }

    public static boolean isPasswordValid(String s) {

        return s.length() >= 2;
    }

    public static boolean isPinValid(String s) {

        return s.length() >= 2;
    }
}
