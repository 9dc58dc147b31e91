/*
 * Sends to one recipient per record. parseRcptInfo turns one spool line into RCPT_ARRAY plus a
 * personalised mail body. It looks up content and spool info by post ID, loads the member's
 * mapping data (inline, from an isam byte range or from a file), and fills _MEMBER_HASH_ with
 * member, tracking and send-type values before rendering the body into slot 4. On failure it logs
 * both start and error results for that record itself and returns false. The batch hooks do
 * nothing here. parsedListAllErrorProcess reports each parsable entry still queued in
 * PARSED_RCPT_INFO as failed.
 */
package jupiter.mass.actor;

import freemarker20.ext.beans.StaticModels;
import freemarker20.template.SimpleHash;

import java.io.ByteArrayOutputStream;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.convert.TrackingInfoConvertor;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.handler.LongMappingSpoolReader;
import venus.spool.common.parser.SpoolHashParser;

public abstract class AbstractSingleRcptCommunicationActor extends AbstractBufferedCommunicationActor {
    private static final Logger log = LoggerFactory.getLogger(AbstractSingleRcptCommunicationActor.class);
    /**
     * The "|" delimiter is replaced by the spool info's delimiter before each parse.
     */
    protected SpoolHashParser SPOOL_TO_HASH_PARSER = new SpoolHashParser("|");
    protected SimpleHash _DEFAULT_HASH_ = new SimpleHash();

    public AbstractSingleRcptCommunicationActor() throws Exception {
    }

    protected boolean parseRcptInfo(Object target) {

        try {

            // Slots are cleared first so a failure midway leaves no values from the previous
            // recipient in the error report.
            RCPT_ARRAY[0] = null;
            RCPT_ARRAY[1] = null;
            RCPT_ARRAY[2] = null;
            RCPT_ARRAY[3] = null;
            RCPT_ARRAY[7] = null;
            RCPT_ARRAY[6] = null;
            RCPT_ARRAY[9] = null;
            RCPT_ARRAY[10] = null;
            RCPT_ARRAY[5] = null;
            RCPT_ARRAY[4] = null;
            RCPT_ARRAY[11] = null;

            this.SPOOL_ANALYZER.parse(target.toString());

            RCPT_ARRAY[0] = this.SPOOL_ANALYZER.getSendType();
            RCPT_ARRAY[1] = this.SPOOL_ANALYZER.getPostID();
            RCPT_ARRAY[2] = this.SPOOL_ANALYZER.getMemberID();
            RCPT_ARRAY[3] = this.SPOOL_ANALYZER.getTokenID();
            RCPT_ARRAY[7] = this.SPOOL_ANALYZER.getDomain();
            RCPT_ARRAY[9] = this.SPOOL_ANALYZER.getStep();
            RCPT_ARRAY[10] = this.SPOOL_ANALYZER.getListTable();
            RCPT_ARRAY[11] = this.SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT");

            //내용정보 설정
            String _POST_ID_ = this.SPOOL_ANALYZER.getPostID();

            ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(_POST_ID_);
            SpoolInfo sendSpoolInfo     = SpoolInfoManager.getSpoolInfo(_POST_ID_);

            // A missing content record is reported with message "900 CANNOT FIND CONTENT INFO" and
            // code "99".
            if (sendContentInfo == null) {

                RCPT_ARRAY[6] = AbstractBufferedCommunicationActor.PARSING_RESULT_CONTENT_INFO_FAIL;

                ErrorSpoolLogger.put(
                        target.toString()
                                .concat(" =>")
                                .concat(AbstractBufferedCommunicationActor.PARSING_RESULT_CONTENT_INFO_FAIL)
                                .concat(":").concat(_POST_ID_)
                );

                sendState.set("900 CANNOT FIND CONTENT INFO", "99");

                this.start_process(this.RCPT_ARRAY);
                this.error_process(this.RCPT_ARRAY);

                return false;
            }

            RCPT_ARRAY[6] = sendContentInfo.getReturnPath();

            String        MEMBER_TOKEN    = this.SPOOL_ANALYZER.getTokenID();
            String        MEMBER_ID       = this.SPOOL_ANALYZER.getMemberID();
            String        MEMBER_NAME     = this.SPOOL_ANALYZER.getMemberName();
            String        MAPPING         = this.SPOOL_ANALYZER.getMapping();
            // A non-numeric step throws NumberFormatException, which the catch below turns into an
            // error result.
            int           STEP            = Integer.parseInt(this.SPOOL_ANALYZER.getStep());
            ByteArrayOutputStream INNER_BYTE_ARRAY = new ByteArrayOutputStream(18000);

            if (MAPPING != null) {
                if (MAPPING.startsWith("isam://")) {
                    INNER_BYTE_ARRAY.reset();
                    int idx_of_comma = MAPPING.indexOf(",", 7);
                    int idx_of_at    = MAPPING.indexOf("@", idx_of_comma);

                    long start = Long.parseLong(MAPPING.substring(7, idx_of_comma));
                    long end   = Long.parseLong(MAPPING.substring(idx_of_comma + 1, idx_of_at));
                    LongMappingSpoolReader reader = LongMappingSpoolReader.getInstance(MAPPING.substring(idx_of_at + 1).replace('\\', '/'));
                    reader.inner_get(start, end, INNER_BYTE_ARRAY);
                    MAPPING = INNER_BYTE_ARRAY.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);

                } else if (MAPPING.startsWith("file://")) {
                    synchronized (INNER_BYTE_ARRAY) {
                        INNER_BYTE_ARRAY.reset();
                        FileElement.putFileBodyToStream(MAPPING.substring(7), INNER_BYTE_ARRAY);
                        MAPPING = INNER_BYTE_ARRAY.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
                    }
                }
            } else {
                // An absent mapping is an empty one.
                MAPPING = "";
            }

            _MEMBER_HASH_.clear();

            // Text starting with "#P#:" is converted directly. Anything else is split by the spool
            // delimiter against the header keys and defaults.
            if (MAPPING.startsWith("#P#:") ) {

                StringConvertUtil.ConvertStringToSimpleHash(_MEMBER_HASH_, MAPPING);

            } else {
                SPOOL_TO_HASH_PARSER.setDelim(sendSpoolInfo.getSpoolDelimit());
                SPOOL_TO_HASH_PARSER.parse(
                        _MEMBER_HASH_,
                        MAPPING,
                        sendSpoolInfo.getHEADER_KEY_MAP("|"),
                        sendSpoolInfo.getDefaultSimpleHashMapping()
                );
            }

            // A SERIAL_MAPPING value is expanded again with the spool's serial delimiter.
            if (_MEMBER_HASH_.containsKey("SERIAL_MAPPING")) {

                SPOOL_TO_HASH_PARSER.parseSerialMapping(
                        _MEMBER_HASH_,
                        _MEMBER_HASH_.getAsString("SERIAL_MAPPING"),
                        sendSpoolInfo.getSerialDelimit()
                );

            }

            //secure 정보 뒤에 '^' 로 구분된 추가정보가 붙어서 들어올 수 있음
            String sAdditionalInfo = this.SPOOL_ANALYZER.getSecureFlag();

            // The literal "null" in any case counts as absent. For example, "Y^hdr" stores
            // EMS_M_SECURE "Y" and sets TEST_ATTACH_HEADER "hdr" on the schedule. A "^" at index 0
            // fails the > 0 test, so the whole string is stored.
            if (!StringUtil.isNull(sAdditionalInfo) && !sAdditionalInfo.equalsIgnoreCase("null")) {

                int idxAdditionalInfo = sAdditionalInfo.indexOf("^");
                if (idxAdditionalInfo > 0) {
                    //기존 secure property는 idxAdditionalInfo의 앞부분만 저장
                    _MEMBER_HASH_.put("EMS_M_SECURE", sAdditionalInfo.substring(0, idxAdditionalInfo));
                    //idxAdditionalInfo의 뒷부분을 해당 발송의 속성으로 배정
                    sendContentInfo.getScheduleInfo().setProperty(
                        "TEST_ATTACH_HEADER",
                        sAdditionalInfo.substring(idxAdditionalInfo + 1)
                    );
                } else {
                    //추가정보가 없으면 기존 로직대로 secure property만 배정
                    _MEMBER_HASH_.put("EMS_M_SECURE", sAdditionalInfo);
                }
            }

            // The same member values go in under several key names so templates can use any of
            // them.
            _MEMBER_HASH_.put("m_id", MEMBER_ID);
            _MEMBER_HASH_.put("m_email", MEMBER_TOKEN);
            _MEMBER_HASH_.put("m_name", MEMBER_NAME);
            _MEMBER_HASH_.put("p_id", _POST_ID_);

            _MEMBER_HASH_.put("TMS_M_ID", MEMBER_ID);
            _MEMBER_HASH_.put("EMS_M_ID", MEMBER_ID);
            _MEMBER_HASH_.put("TMS_M_TOKEN", MEMBER_TOKEN);
            _MEMBER_HASH_.put("TMS_M_EMAIL", MEMBER_TOKEN);
            _MEMBER_HASH_.put("TMS_M_PHONE", MEMBER_TOKEN);
            _MEMBER_HASH_.put("EMS_M_TOKEN", MEMBER_TOKEN);
            _MEMBER_HASH_.put("EMS_M_EMAIL", MEMBER_TOKEN);
            _MEMBER_HASH_.put("EMS_M_PHONE", MEMBER_TOKEN);
            _MEMBER_HASH_.put("TMS_M_NAME", MEMBER_NAME);
            _MEMBER_HASH_.put("EMS_M_NAME", MEMBER_NAME);

            // Splits on the last underscore; for example, "a_b_2" gives TMS_M_ID "a_b" and
            // TMS_M_ID_SEQ "2". An underscore at index 0 is not split.
            int idx_member_sep = MEMBER_ID.lastIndexOf("_");

            if (idx_member_sep > 0) {
                _MEMBER_HASH_.put("TMS_M_ID", MEMBER_ID.substring(0, idx_member_sep));
                _MEMBER_HASH_.put("TMS_M_ID_SEQ", MEMBER_ID.substring(idx_member_sep + 1));
            }

            _MEMBER_HASH_.put("enc_p_id", TrackingInfoConvertor.enc_MAIL_ID(_POST_ID_));
            _MEMBER_HASH_.put("enc_mid",  TrackingInfoConvertor.enc_MEMBER_ID(MEMBER_ID));
            _MEMBER_HASH_.put("enc_s_type", TrackingInfoConvertor.enc_SEND_TYPE(this.SPOOL_ANALYZER.getSendType()));
            _MEMBER_HASH_.put("enc_t_close", TrackingInfoConvertor.enc_CLOSE(this.SPOOL_ANALYZER.getLimitDate()));
            _MEMBER_HASH_.put("statics", StaticModels.INSTANCE);

            String s_type = this.SPOOL_ANALYZER.getSendType();

            // Only the template value changes; RCPT_ARRAY[0] keeps "CAMP".
            if (s_type.equals("CAMP")) {
                s_type = "MASS";
            }

            _MEMBER_HASH_.put("s_type", s_type);

            // Unlike parseMemberInfoOnly, the step is advanced only when a next step is valid.
            if (this.SPOOL_ANALYZER.isNextSpoolValid()) {
                this.SPOOL_ANALYZER.setStep(STEP + 1);
                this.RCPT_ARRAY[5] = this.SPOOL_ANALYZER.compose();
            } else {
                this.RCPT_ARRAY[5] = null;
            }

            RCPT_ARRAY[4] = sendContentInfo.getResultMailBody(
                    _MEMBER_HASH_, sendSpoolInfo.getDefaultMapping(), sendContentInfo.getScheduleInfo()
            );

            return true;

        } catch (Throwable thw) {
            log.error(getName(), thw);
            log("error=>".concat(StringConvertUtil.exToString(thw)));
            RCPT_ARRAY[6] = thw.toString();

            ErrorSpoolLogger.put(target.toString().concat(" =>").concat(thw.toString()));

            sendState.set("900 MAIL INFO MAKE ERROR=>" + thw.toString(), "99");

            this.start_process(this.RCPT_ARRAY);
            this.error_process(this.RCPT_ARRAY);

            return false;
        }
    }

    @Override
    protected void all_start_process() {
    }

    @Override
    protected void all_success_process() {
    }

    @Override
    protected void all_error_process() {
    }

    /**
     * Log level 6 goes to all_error_process, which does nothing in this class unless a subclass
     * overrides it. Any other level reports only the current RCPT_ARRAY.
     */
    protected void _error_process() {
        switch (sendState.getLogLevel()) {
            case 6:
                all_error_process();
                break;
            default:
                error_process(this.RCPT_ARRAY);
                break;
        }
    }

    /**
     * Empties the list from the front. Each entry that parses gets a start and an error result
     * using the current sendState; entries that fail to parse are dropped after
     * parseMemberInfoOnly logs them.
     */
    protected void parsedListAllErrorProcess() {

        Object NEXT_SPOOL = null;

        while (PARSED_RCPT_INFO.size() > 0) {

            NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();

            //parse
            if (parseMemberInfoOnly(NEXT_SPOOL)) {
                start_process(this.RCPT_ARRAY);
                error_process(this.RCPT_ARRAY);
            }
        }
    }

    @Override
    abstract protected void work() throws Exception ;
}
