/*
 * Checks with assertions the rules the senders rest on. These rules cover how a step and an SMTP
 * reply line become a return code, and how return codes become log levels. They also cover how a
 * spool line is split and rebuilt, how a field is escaped so it loses its pipe delimiter, and how
 * ${...} placeholders are filled. Only the one-time setup is shared.
 */
package pluto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import jupiter.Spools;
import jupiter.TestEnv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.config.CodeAnalizer;
import pluto.log.SmtpLogger;
import pluto.mail.SendState;
import pluto.util.StringConvertUtil;
import pluto.util.convert.DelimConvertor;
import venus.spool.common.parser.SpoolAnalyzer;

/** The rules that the senders rest on: reply codes, log levels, the spool line, escaping, filling. */
class RulesTest {

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	void replyLinesGiveTheStepsCodes() {
		// A code followed by '-' marks a multi-line reply, so "continue" is expected instead of a
		// final code.
		assertEquals("continue", CodeAnalizer.searchReturnCode("helo", "250-first", "d"));
		assertEquals("00", CodeAnalizer.searchReturnCode("init", "220 ready", "d"));
		assertEquals("00", CodeAnalizer.searchReturnCode("rcpt", "251 forwarded", "d"));
		assertEquals("00", CodeAnalizer.searchReturnCode("datainit", "354 go", "d"));
		// 220 is accepted at init but not at datainit, so the expected code depends on the step as
		// well as the reply.
		assertEquals("22", CodeAnalizer.searchReturnCode("datainit", "220 wrong step", "d"));
		assertEquals("45", CodeAnalizer.searchReturnCode("rcpt", "451 later", "d"));
		assertEquals("90", CodeAnalizer.searchReturnCode("quit", "000 SEND NULL", "d"));
		// A line with no leading reply code gives null.
		assertNull(CodeAnalizer.searchReturnCode("quit", "no code", "d"));
	}

	@Test
	void returnCodesGiveLogLevels() {
		SendState state = new SendState();
		// Each pair is a return code and its expected level; "45", "80" and "90" all expect 4.
		String[][] levels = { { "00", "2" }, { "45", "4" }, { "80", "4" }, { "90", "4" }, { "20", "6" }, { "55", "5" }, { "99", "5" } };
		for (String[] level : levels) {
			state.set("m", level[0]);
			// The return code is the failure message, so a failure names the code.
			assertEquals(level[1], String.valueOf(state.getLogLevel()), level[0]);
		}
		state.setMGS_SEQ("seq");
		// After reset the error state is expected to be clear, while the sequence set before it is
		// kept.
		state.reset();
		assertFalse(state.isError());
		assertEquals("seq", state.getMGS_SEQ());
	}

	@Test
	void spoolLinesKeepTheirFieldsAndMapping() {
		SpoolAnalyzer spool = SpoolAnalyzer.getSpoolAnalyzer();
		String line = Spools.line("CAMP", "P1", "m1", "a@Example.com", "x|y|z");
		spool.parse(line);
		assertEquals("P1,m1,a@Example.com,example.com,0,x|y|z", spool.getPostID() + "," + spool.getMemberID() + ","
				+ spool.getTokenID() + "," + spool.getDomain() + "," + spool.getStep() + "," + spool.getMapping());
		assertEquals(line, spool.compose());
		// With two lines joined by "<*>", the first line's domain is expected.
		assertEquals("example.com", spool.pickupDomain(line + "<*>" + Spools.line("CAMP", "P1", "m2", "b@other.org", "")));
		assertNull(spool.pickupDomain("too|short"));
		assertNull(spool.pickupDomain(Spools.line("CAMP", "P1", "m3", "no address", "")));
		// Steps up to 3 allow a next spool; step 4 does not.
		spool.setStep(3);
		assertTrue(spool.isNextSpoolValid());
		spool.setStep(4);
		assertFalse(spool.isNextSpoolValid());
		spool.setStep(1);
		// A limit date already past makes even step 1 invalid.
		spool.setLimitDate("20000101");
		assertFalse(spool.isNextSpoolValid());
	}

	@Test
	void resultFieldsSurviveTheirDelimiter() {
		StringBuffer escaped = new StringBuffer();
		DelimConvertor.encodeToBuffer(escaped, "a|b\\c\nd");
		assertEquals(-1, escaped.indexOf("|"));
		assertEquals("a|b\\c\nd", DelimConvertor.decode(escaped.toString()));
		// The escaped value sits as the fifth field of a result line and must come back decoded as
		// M_ID.
		assertEquals("a|b\\c\nd", SmtpLogger.parse("S|54|10|P|" + escaped + "|0").getProperty("M_ID"));
	}

	@Test
	void fillingKeepsOrEmptiesUnknownKeysAndEscapesQuotes() {
		Properties values = new Properties();
		values.setProperty("A", "it's");
		StringBuffer out = new StringBuffer();
		// With the flags false and true, the unknown key B stays as written and the quote is
		// doubled.
		StringConvertUtil.ConvertString(out, "${A}-${B}", values, "${", "}", false, true);
		assertEquals("it''s-${B}", out.toString());
		out.setLength(0);
		// With the flags true and false, B is emptied and the quote is kept.
		StringConvertUtil.ConvertString(out, "${A}-${B}", values, "${", "}", true, false);
		assertEquals("it's-", out.toString());
	}
}
