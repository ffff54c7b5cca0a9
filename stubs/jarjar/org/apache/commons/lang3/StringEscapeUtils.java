// Stands in for the jarjar-repackaged copy of commons-lang3's StringEscapeUtils: hands on to the real class.
package jarjar.org.apache.commons.lang3;

@SuppressWarnings("deprecation")
public class StringEscapeUtils extends org.apache.commons.lang3.StringEscapeUtils {
}
