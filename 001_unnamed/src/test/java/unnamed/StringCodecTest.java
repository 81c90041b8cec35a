package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The codec's text rules: a status is sent as UTF-8 %XX, and the screen lines it decodes keep a "+" a "+".
 */
public class StringCodecTest
{
	@Test
	public void encodesUtf8AndDecodesWithoutTurningPlusIntoSpace()
	{
		StringCodec codec = new StringCodec(null);
		// A space encodes to %20, "+" to %2B, and "." stays as it is.
		assertEquals("caf%C3%A9%20%2B1%20%23tag%26x.y", codec.urlEncode("caf\u00e9 +1 #tag&x.y"));
		assertEquals("caf\u00e9 +1 #tag&x.y", codec.decode("caf%C3%A9 +1 %23tag%26x.y"));
		// A '%' not followed by two hex digits is left as it is.
		assertEquals("1+1 = 2, 100% sure", codec.decode("1+1 = 2, 100% sure"));
	}
}
