/*
 * Calls each converter directly. convert() initializes it with an optional XML config and converts
 * one value, and the tests check the output for ordinary, empty and null input and which inputs
 * must throw. The alive, sex and gender converters map between stored values and display words.
 * The status converters map between words and numeric codes, and the date converters reformat
 * dates. MappingConverter and ListToXml are driven by their config, and DBLookup reads its table
 * from the sample database after a reset.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ischool.dsa.dbhelper3.converter.IConverter;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.XmlHelper;

import org.junit.jupiter.api.Test;

class ConvertersTest
{
	static String convert(IConverter converter, String config, String value)
	{
		// A null config is passed through as null for converters that take none.
		converter.initialize(config == null ? null : XmlHelper.parseXml(config));
		return converter.convert(value);
	}

	@Test
	void aliveAndSex()
	{
		assertEquals("存", convert(new AliveToStringConverter(), null, "Yes"));
		assertEquals("歿", convert(new AliveToStringConverter(), null, "0"));
		// A null value gives an empty string rather than an exception.
		assertEquals("", convert(new AliveToStringConverter(), null, null));
		// In the reverse direction an empty string becomes the literal text NULL, while the two
		// words map to the letters "t" and "f".
		assertEquals("NULL", convert(new StringToAliveConverter(), null, ""));
		assertEquals("f", convert(new StringToAliveConverter(), null, "歿"));
		assertEquals("t", convert(new StringToAliveConverter(), null, "存"));
		assertEquals("男", convert(new SexToStringConverter(), null, "t"));
		assertEquals("女", convert(new SexToStringConverter(), null, "f"));
		// An unknown value gives an empty string here, unlike BitToGender and GenderToBit below,
		// which throw.
		assertEquals("", convert(new SexToStringConverter(), null, "x"));
		assertEquals("true", convert(new StringToSexConverter(), null, "男"));
		assertEquals("false", convert(new StringToSexConverter(), null, "女"));
		assertEquals("", convert(new StringToSexConverter(), null, null));
	}

	@Test
	void genderBits()
	{
		// Spaces around the bit are expected to be ignored.
		assertEquals("男", convert(new BitToGender(), null, " 1 "));
		assertEquals("女", convert(new BitToGender(), null, "0"));
		assertEquals("", convert(new BitToGender(), null, null));
		assertThrows(RuntimeException.class, () -> convert(new BitToGender(), null, "2"));
		assertEquals("1", convert(new GenderToBit(), null, "男"));
		assertEquals("0", convert(new GenderToBit(), null, "女"));
		assertEquals("", convert(new GenderToBit(), null, ""));
		assertThrows(RuntimeException.class, () -> convert(new GenderToBit(), null, "M"));
	}

	@Test
	void statuses()
	{
		assertEquals("1", convert(new InputStatusConverter(), null, "一般"));
		assertEquals("256", convert(new InputStatusConverter(), null, "刪除"));
		// A word that is not in the status table throws instead of passing through.
		assertThrows(RuntimeException.class, () -> convert(new InputStatusConverter(), null, "在學"));
		assertEquals("畢業或離校", convert(new OutputStatusConverter(), null, "16"));
		// A null status is expected to throw DSAServiceException specifically, while an unknown
		// code only has to throw some RuntimeException.
		assertThrows(DSAServiceException.class, () -> convert(new OutputStatusConverter(), null, null));
		assertThrows(RuntimeException.class, () -> convert(new OutputStatusConverter(), null, "3"));
	}

	@Test
	void dates()
	{
		// The input converter leaves the date unchanged. The output converter pads month and day
		// to two digits and uses slashes, so month 1 becomes 01 and day 5 becomes 05.
		assertEquals("2024-1-5", convert(new InputDateConverter(), null, "2024-1-5"));
		assertEquals("2024/01/05", convert(new OutputDateConverter(), null, "2024-1-5"));
		assertEquals("", convert(new OutputDateConverter(), null, ""));
		// Text that cannot be parsed as a date throws, while an empty string gives an empty
		// string.
		assertThrows(RuntimeException.class, () -> convert(new OutputDateConverter(), null, "5 Jan"));
	}

	@Test
	void mapping()
	{
		String items = "<Item Name='1'>一般</Item><Item Name='2'>延修</Item></Converter>";
		// With SkipNotMatch true, a value that matches no Item's Name is returned unchanged.
		// Without that attribute, the result is null.
		assertEquals("延修", convert(new MappingConverter(), "<Converter SkipNotMatch='true'>" + items, "2"));
		assertEquals("9", convert(new MappingConverter(), "<Converter SkipNotMatch='true'>" + items, "9"));
		assertNull(convert(new MappingConverter(), "<Converter>" + items, "9"));
	}

	@Test
	void listToXml()
	{
		String names = "<RootName>Tags</RootName><ItemName>Tag</ItemName>";
		// Items are split on a comma by default. A configured Separator replaces the comma, so
		// commas then stay inside an item.
		assertEquals("<Tags><Tag>a</Tag><Tag>b</Tag></Tags>", convert(new ListToXml(), "<C>" + names + "</C>", "a,b"));
		assertEquals("<Tags><Tag>a,b</Tag><Tag>c</Tag></Tags>",
				convert(new ListToXml(), "<C>" + names + "<Separator>;</Separator></C>", "a,b;c"));
		assertEquals("<Tags><Tag>a.b</Tag><Tag>c</Tag></Tags>",
				convert(new ListToXml(), "<C>" + names + "<Separator>|</Separator></C>", "a.b|c"));
		// A null value gives an empty string, not an empty root element.
		assertEquals("", convert(new ListToXml(), "<C>" + names + "</C>", null));
	}

	@Test
	void dbLookupReadsTheTable() throws Exception
	{
		// Reloads the sample rows that the lookup's query reads.
		Fixture.reset();
		DBLookup lookup = new DBLookup();
		lookup.initialize(XmlHelper.parseXml(Fixture.read("stubs/lookup.xml")));
		assertEquals("Greening", lookup.convert("chen"));
		assertEquals("Local", lookup.convert("lin"));
		// A key with no row gives an empty string, not null.
		assertEquals("", lookup.convert("nobody"));
	}
}
