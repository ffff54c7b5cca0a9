// Stands in for the jarjar-repackaged copy of commons-lang3's StringUtils: hands on to the real class.
package jarjar.org.apache.commons.lang3;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
