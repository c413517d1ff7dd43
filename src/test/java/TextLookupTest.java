import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextLookupTest {
	@Test
	public void partnerBonusTextsCoverTheirIdsAndNothingElse() {
		assertEquals("全员物理防御上升20%", TextLookup.getLabel(0));
		assertEquals("", TextLookup.getLabel(8));
		assertEquals("/head/ying.png", TextLookup.getString(2));
		assertEquals("", TextLookup.getString(3));
	}
}
