/*
 * Sends to several recipients of one domain in one pass. splitRcptInfo builds the recipient list,
 * drops leading entries that fail to parse until one succeeds, loads that entry's content info,
 * and builds one shared body into RCPT_ARRAY[4]. It then reports start for each remaining entry.
 * The success and error hooks re-parse each entry so the shared RCPT_ARRAY matches it before
 * logging, then empty the list.
 */
package jupiter.mass.actor;

import java.util.Iterator;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import pluto.log.ErrorSpoolLogger;

/**
 * <p>Title: AbstractMultipleRcptCommunicationActor</p>
 * <p>Description:한 도메인에서 진행되는 메시지 중에서 몇건을 한꺼번에 처리하는 방식의 부모 클래스임.</p>
 */
public abstract class AbstractMultipleRcptCommunicationActor extends AbstractBufferedCommunicationActor {

    public AbstractMultipleRcptCommunicationActor() throws Exception {
    }

    @Override
    protected void all_error_process() {

        // Entries that fail to parse are logged but get no error result. The list is emptied
        // afterwards so no later hook reports these entries again.
        Iterator iter = this.PARSED_RCPT_INFO.iterator();
        Object __TMP_SPOOL__ = null;

        while (iter.hasNext()) {

            __TMP_SPOOL__ = iter.next();

            if (parseMemberInfoOnly(__TMP_SPOOL__)) {
                error_process(this.RCPT_ARRAY);
            } else {
                log("all_error_process.parseMemberInfoOnly fail: " + __TMP_SPOOL__.toString());
            }

        }

        this.PARSED_RCPT_INFO.clear();
    }

    @Override
    protected void all_start_process() {

        // Removing entries that fail to parse keeps the later success or error hooks from
        // reporting them.
        Iterator iter = this.PARSED_RCPT_INFO.iterator();
        Object __TMP_SPOOL__ = null;

        while (iter.hasNext()) {

            __TMP_SPOOL__ = iter.next();

            if (parseMemberInfoOnly(__TMP_SPOOL__)) {
                start_process(this.RCPT_ARRAY);
            } else {
                log("all_start_process.parseMemberInfoOnly fail: " + __TMP_SPOOL__.toString());
                iter.remove();
            }

        }
    }

    @Override
    protected void all_success_process() {
        Iterator iter = this.PARSED_RCPT_INFO.iterator();
        Object __TMP_SPOOL__ = null;

        while (iter.hasNext()) {

            __TMP_SPOOL__ = iter.next();

            if (parseMemberInfoOnly(__TMP_SPOOL__)) {
                success_process(this.RCPT_ARRAY);
            } else {
                log("all_success_process.parseMemberInfoOnly parse fail: " + __TMP_SPOOL__.toString());
            }
        }

        this.PARSED_RCPT_INFO.clear();
    }

    @Override
    protected String splitRcptInfo() {

        String DOMAIN = super.splitRcptInfo();

        if (DOMAIN == null) {
            return null;
        }

        // Stops at the first entry that parses. SPOOL_ANALYZER then holds that entry, and its post
        // ID is used for the whole batch. Later bad entries are removed by all_start_process.
        Iterator iter = this.PARSED_RCPT_INFO.iterator();

        String __TMP_SPOOL__ = null;

        while (iter.hasNext()) {

            __TMP_SPOOL__ = (String) iter.next();

            if (parseMemberInfoOnly(__TMP_SPOOL__)) {
                break;
            } else {
                log("splitRcptInfo.parseMemberInfoOnly fail :" + __TMP_SPOOL__);
                iter.remove();
            }

        }

        if (PARSED_RCPT_INFO.size() == 0) {
            return null;
        }

        //내용정보 설정
        String _POST_ID_ = this.SPOOL_ANALYZER.getPostID();
        _MEMBER_HASH_.put("p_id", _POST_ID_);

        ContentInfo _SEND_CONTENT_INFO_ = null;

        try {

            _SEND_CONTENT_INFO_ = ContentInfoManager.getContentInfo(_POST_ID_);

            if (_SEND_CONTENT_INFO_ == null) {
                throw new RuntimeException(AbstractBufferedCommunicationActor.PARSING_RESULT_CONTENT_INFO_FAIL);
            }

            // The body is built with no member hash or mapping, so it carries no per-recipient
            // values.
            this.RCPT_ARRAY[4] = _SEND_CONTENT_INFO_.getResultMailBody(null, null, _SEND_CONTENT_INFO_.getScheduleInfo());
            this.RCPT_ARRAY[6] = _SEND_CONTENT_INFO_.getReturnPath();

        } catch (Exception e) {
            // Every listed entry goes to the error spool with the exception text, and null is
            // returned without logging start or error results.
            this.RCPT_ARRAY[6] = e.toString();
            Iterator iter1 = this.PARSED_RCPT_INFO.iterator();
            while (iter1.hasNext()) {
                ErrorSpoolLogger.put(iter1.next().toString().concat(" =>").concat(e.toString()));
            }

            return null;
        }

        // Start is reported only after the body and return path are set.
        all_start_process();

        return DOMAIN;
    }

}
