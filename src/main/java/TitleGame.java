/**
 * Title screen. FarmerNokia and MenuCanvas keep a reference to it, always null, and call nothing
 * on it.
 */
public class TitleGame {
}
