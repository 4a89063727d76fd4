/*
 * Holds a start and end page pair, both 0 by default, and compares and hashes it by value.
 */
package com.velrotor.reader.model.content;

public class Pages {

    public int start = 0;
    public int end = 0;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pages pages = (Pages) o;

        if (start != pages.start) return false;
        if (end != pages.end) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For example, start 2 and end 3 hash to 31 * 2 + 3 = 65.
        int result = start;
        result = 31 * result + end;
        return result;
    }
}
