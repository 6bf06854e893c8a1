/*
 * String extensions used inside the module.
 */
package within.android.siren

object StringUtils {
    internal fun String.truncate(maxLength : Int) : String? {
        // Strings of at least maxLength are cut, e.g. "abcdef".truncate(4) gives "abcd".
        if(this.length >= maxLength) {
            return this.substring(0,maxLength);
        }
        return this;
    }

    internal fun String.toTitleCaseRemoveSpaces(): String {
        val outString = StringBuilder()
        // Splits on single spaces, so "big world" becomes "BigWorld".
        for (element in this.split(" ")) {
            outString.append(
                element.capitalize()
            )
        }
        return outString.toString();
    }

    internal fun String.equalsAny(vararg values : String): Boolean {
        values.forEach { value ->
            if (this == value) {
                return true
            }
        }
        return false
    }
}
