/** Tag that FieldAccessor's public constructor takes; it carries nothing. */
public class AccessTag {
}
