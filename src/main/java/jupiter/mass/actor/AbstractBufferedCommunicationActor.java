/*
 * Worker-thread base that takes recipient spool records from a shared BufferBin, passes each one
 * to a subclass's work(), and logs start, success or error results for each recipient.
 * setParameter must come before execute(), because it creates the thread that execute() starts.
 * run() keeps taking records until setEnd clears alive, then destroy() closes the connection and
 * passes the actor back to the bin. RCPT_ARRAY, PARSED_RCPT_INFO and SPOOL_ANALYZER are per-actor
 * scratch state reused for every record: parseMemberInfoOnly and splitRcptInfo fill them, and the
 * result hooks read them.
 */
package jupiter.mass.actor;

import jupiter.common.actor.BufferedCommunicationActor;
import jupiter.common.communicator.SmtpCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.ErrorSpoolLogger;
import pluto.util.PlutoLinkedList;
import pluto.util.StringConvertUtil;
import pluto.util.recycle.BufferBin;
import pluto.util.recycle.Bufferable;

import venus.spool.common.parser.MultiSpoolTokenizer;
import venus.spool.common.parser.SpoolAnalyzer;

public abstract class AbstractBufferedCommunicationActor extends SmtpCommunicator implements BufferedCommunicationActor, Bufferable {

    private static final Logger log = LoggerFactory.getLogger(AbstractBufferedCommunicationActor.class);

    public static final int RCPT_CONTAIN_LIMIT = 5;

    public static final String PARSING_RESULT_OK = "OK";

    public static final String PARSING_RESULT_CONTENT_INFO_FAIL = "UNREGIST CONTENT INFO";

    /**
     * Slots as filled here and in subclasses: 0 send type, 1 post ID, 2 member ID, 3 token ID, 4
     * mail body, 5 composed next-step spool or null, 6 return path or error text, 7 domain, 9
     * step, 10 list table, 11 TOKEN_ENCRYPT property; slot 8 is not set by these actors.
     */
    protected String[] RCPT_ARRAY = new String[12];

    protected BufferBin INNER_BUFFERED_BIN = null;

    /**
     * Volatile because setEnd writes it from another thread while the run loop reads it.
     */
    protected volatile boolean alive = false;

    private Thread inner_worker = null;

    protected int connection_delay = 0;

    protected int rset_count = 10;

    protected PlutoLinkedList PARSED_RCPT_INFO = null;

    protected MultiSpoolTokenizer RCPT_INFO_TOKEN = null;

    protected SpoolAnalyzer SPOOL_ANALYZER = null;

    public AbstractBufferedCommunicationActor() throws Exception {
        super(false);
        PARSED_RCPT_INFO = new PlutoLinkedList();
        RCPT_INFO_TOKEN = new MultiSpoolTokenizer("<*>");
        SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
    }

    public void setBufferBin(BufferBin bin) {
        INNER_BUFFERED_BIN = bin;
    }

    @Override
    public void setParameter(BufferBin bin, ThreadGroup group, int name_idx, Integer inter_delay, int rset) {
        // For example, bin name "MAIL" with name_idx 3 gives "MAIL_Worker_3", used for both the
        // actor and its thread.
        String name = bin.getName() + "_Worker_" + String.valueOf(name_idx);
        setBufferBin(bin);
        setName(name);
        // A null delay becomes 0.
        connection_delay = inter_delay == null ? 0: inter_delay.intValue();
        if (log.isDebugEnabled()) {
            log.debug(name + "=>INIT ORG SLEEP VALUE:" + inter_delay);
            log.debug(name + "=>INIT CONVERT SLEEP VALUE:" + connection_delay);
        }
        rset_count = rset;
        this.AGENT_IDX = name_idx;
        // The thread is created here but not started. execute() before this call throws
        // NullPointerException, and a second execute() makes Thread.start throw
        // IllegalThreadStateException.
        inner_worker = new Thread(group, this, name);
    }

    @Override
    public void execute() {
        inner_worker.start();
    }

    /**
     * Clears per-record state, closes the connection, then hands this actor back to its bin.
     */
    public void destroy() {
        log.error(" Call destroy Method... from : " + Thread.currentThread().getName());
        clean();
        INNER_BUFFERED_BIN.destroy(this);
    }

    /**
     * Stops the loop once the current record finishes, or once the pop loop next checks alive, and
     * wakes any thread waiting on this actor's monitor.
     */
    public void setEnd() {
        log.error(" Call setEnd Method... from : " + Thread.currentThread().getName());
        alive = false;
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void setDomain(String domain) {
    }

    public void clean() {
        sendState.reset();
        this.domain = null;
        this.RCPT_TO = null;
        super.close();
    }

    @Override
    public void run() {

        alive = true;

        // Wakes threads waiting on this actor once it is marked alive.
        synchronized (this) {
            this.notifyAll();
        }

        while (alive) {

            // Asks the bin again until it returns a record or alive is cleared; whether popup
            // blocks depends on the bin.
            while (this.RCPT_TO == null && alive) {
                this.RCPT_TO = INNER_BUFFERED_BIN.popup();
            }

            //RCPT_TO 가 존재하고 actor가 생존상태이면
            if (this.RCPT_TO == null) {
                continue;
            }

            // Any Throwable, including Errors, is logged and stored as return code "99", and every
            // pending recipient is reported as failed. ThreadDeath also ends the loop. The finally
            // block always closes the connection, so each record starts on a fresh one.
            try {
                work();
            } catch (Throwable e) {
                log.error(" is catch Throwable : " + e.toString());
                log(StringConvertUtil.exToString(getName(), e));
                sendState.set(e.toString(), "99");
                all_error_process();

                if (e instanceof ThreadDeath) {
                    alive = false;
                }

            } finally {
                closeConnection();
            }

            if (!alive) {
                break;
            }
        }

        log(getName() + " is die....");

        destroy();
    }

    /**
     * The loop pops a new record only while RCPT_TO is null, so work must clear it (splitRcptInfo
     * does this) or the same record is processed again.
     */
    protected abstract void work() throws Exception;

    protected abstract void all_start_process();

    protected abstract void all_success_process();

    protected abstract void all_error_process();

    @Override
    public void log(String message) {
        INNER_BUFFERED_BIN.log(message);
    }


    /**
     * Success is logged with codes "54"/"10", the state's message and log level 2. Start uses
     * "54"/"00", "250 Start" and level 1. Error uses "55" with the state's return code and level.
     */
    protected void success_process(String[] _AGENT_ARRAY_) {
        resultLog(_AGENT_ARRAY_, "54", "10", sendState.getMESSAGE(), (short) 2, sendState.getMGS_SEQ());
    }

    protected void start_process(String[] _AGENT_ARRAY_) {
        resultLog(_AGENT_ARRAY_, "54", "00", "250 Start", (short) 1, sendState.getMGS_SEQ());
    }

    protected void error_process(String[] _AGENT_ARRAY_) {
        resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), sendState.getMESSAGE(), sendState.getLogLevel(), sendState.getMGS_SEQ());
    }

    /**
     * Fills RCPT_ARRAY from one spool line without building a mail body. Slots 4 and 8 keep their
     * earlier values. On failure it returns false, puts the exception text in slot 6 and writes
     * the line to the error spool.
     */
    protected boolean parseMemberInfoOnly(Object target) {

        try {

            SPOOL_ANALYZER.parse(target.toString());

            RCPT_ARRAY[0] = SPOOL_ANALYZER.getSendType();
            RCPT_ARRAY[1] = SPOOL_ANALYZER.getPostID();
            RCPT_ARRAY[2] = SPOOL_ANALYZER.getMemberID();
            RCPT_ARRAY[9] = SPOOL_ANALYZER.getStep();
            RCPT_ARRAY[3] = SPOOL_ANALYZER.getTokenID();
            RCPT_ARRAY[7] = SPOOL_ANALYZER.getDomain();
            RCPT_ARRAY[10] = SPOOL_ANALYZER.getListTable();
            RCPT_ARRAY[11] = SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT");

            // The step is advanced before compose, so slot 5 holds the record for the following
            // step; for example, step "2" is set to 3 and then composed.
            SPOOL_ANALYZER.setStep(SPOOL_ANALYZER.getIntStep() + 1);

            if (SPOOL_ANALYZER.isNextSpoolValid()) {
                RCPT_ARRAY[5] = SPOOL_ANALYZER.compose();
            } else {
                RCPT_ARRAY[5] = null;
            }

            return true;

        } catch (Exception e) {
            // The stack trace is logged only when debug is enabled; the bin log always gets the
            // text.
            if (log.isDebugEnabled()) {
                log.error(target.toString(), e);
            }
            log("error=>".concat(StringConvertUtil.exToString(e)));
            RCPT_ARRAY[6] = e.toString();
            ErrorSpoolLogger.put(target.toString().concat(" =>").concat(e.toString()));
            return false;
        }

    }

    /**
     * Splits RCPT_TO on the "<*>" tokenizer into PARSED_RCPT_INFO and skips tokens that are blank
     * after trim. It returns the tokenizer's domain, or null when no token is left or parsing
     * throws. The finally block always clears RCPT_TO so run() pops the next record.
     */
    protected String splitRcptInfo() {
        try {

            RCPT_INFO_TOKEN.parse(this.RCPT_TO.toString());
            PARSED_RCPT_INFO.clear();

            String NEXT = null;
            while (RCPT_INFO_TOKEN.hasMoreTokens()) {
                NEXT = RCPT_INFO_TOKEN.nextToken();
                if (NEXT.trim().length() < 1) {
                    continue;
                }
                PARSED_RCPT_INFO.add(NEXT);
            }

            if (PARSED_RCPT_INFO.size() == 0) {
                return null;
            }

            return RCPT_INFO_TOKEN.getDomain();

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error(this.RCPT_TO.toString(), e);
            }
            ErrorSpoolLogger.put(this.RCPT_TO.toString().concat(" =>").concat(e.toString()));
            return null;
        } finally {
            this.RCPT_TO = null;
        }
    }

}
