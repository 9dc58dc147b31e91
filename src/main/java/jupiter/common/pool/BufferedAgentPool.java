/*
 * Base pool of SMTP worker objects, organised per zone and domain and configured from XML. The
 * static init reads every zone element and creates the named pool subclass by reflection. It then
 * starts and configures that pool through inner_init and registers it in a shared table under the
 * key zone.domain; lookups fall back to zone.default when a domain has no pool of its own.
 * inner_init fills the timeout, limit, worker-class and sizing fields that create copies into each
 * new worker, and inner_flush waits for the inherited buffer to drain. Subclasses decide how
 * incoming spools are grouped by implementing registSpool.
 */
package jupiter.common.pool;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import jupiter.common.actor.BufferedCommunicationActor;
import jupiter.common.communicator.SmtpCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.lang.eMsLocale;
import pluto.log.LogChannelContainer;
import pluto.util.recycle.Bufferable;
import pluto.util.recycle.BufferedObjectPool;
import pluto.util.xml.XMLUtil;

public abstract class BufferedAgentPool extends BufferedObjectPool {

  private final static Logger  log   = LoggerFactory.getLogger(BufferedAgentPool.class);

  /**
   * Static table shared by all pools, keyed by zone and domain joined with a dot; written only by
   * init.
   */
  private static Hashtable pool_list = new Hashtable();

  protected ThreadGroup group;

  /**
   * Each zone needs name and domain attributes and a class child naming a BufferedAgentPool
   * subclass with a public no-argument constructor. A missing class element throws
   * NullPointerException, and zones after it are not registered. A repeated zone.domain key
   * replaces the earlier pool in the table.
   */
  public synchronized static void init(Object prop) throws Exception {
    Element TargetNode = (Element)prop;
    Element SubNode = null;

    String ClassName = null;
    String ZoneName = null;
    String ZoneDomain = null;

    NodeList TargetNodeList = TargetNode.getElementsByTagName("zone");
    int TargetNodeCount = TargetNodeList.getLength();
    for (int i=0;i<TargetNodeCount;i++) {
      TargetNode = (Element)TargetNodeList.item(i);

      //zone
      ZoneName = TargetNode.getAttribute("name");
      ZoneDomain = TargetNode.getAttribute("domain");

      SubNode = (Element)TargetNode.getElementsByTagName("class").item(0);
      ClassName = SubNode.getAttribute("name");

      BufferedAgentPool pool = (BufferedAgentPool)Class.forName(ClassName).newInstance();
      // start runs before inner_init, so the pool is started before its sizes and worker class are
      // configured.
      pool.start();
      pool.inner_init(TargetNode, ZoneName.concat(".").concat(ZoneDomain));
      pool_list.put(ZoneName.concat(".").concat(ZoneDomain), pool);

      if (log.isDebugEnabled()) {
          log.debug("AgentPool Regist: {}", ZoneName.concat(".").concat(ZoneDomain));
      }
    }
  }

  /**
   * Only the lookup domain is lowercased, so a configured domain attribute matches here only if
   * written in lower case. For example, zone A with domain Example.COM looks up A.example.com,
   * otherwise A.default.
   */
  public static BufferedAgentPool getBufferedObjectPool(String zone, String domain)
  throws Exception {
    BufferedAgentPool returnValue = null;
    if (pool_list.containsKey(zone.concat(".").concat(domain.toLowerCase()))) {
      returnValue = (BufferedAgentPool)pool_list.get(zone.concat(".").concat(domain.toLowerCase()));
    } else {
      returnValue = (BufferedAgentPool)pool_list.get(zone.concat(".default"));
    }
    if (log.isDebugEnabled()) {
      returnValue.log("CALL");
    }
    return returnValue;
  }

  /**
   * Same fallback as getBufferedObjectPool, but the domain is matched exactly as given, without
   * lowercasing.
   */
  public static void resetPoolSize(String zone,
                                   String domain,
                                   int size) throws Exception {
    if (pool_list.containsKey(zone.concat(".").concat(domain))) {
      ( (BufferedObjectPool)pool_list.get(zone.concat(".").concat(domain))).resetWorkerSize(size);
    } else {
      ( (BufferedObjectPool)pool_list.get(zone.concat(".default"))).resetWorkerSize(size);
    }
  }

  /**
   * A failure in one pool is logged and the loop continues, so the remaining pools still flush.
   */
  public static synchronized void flushAll() {
    BufferedObjectPool _POOL_ = null;

    for (Enumeration myEnum = pool_list.elements(); myEnum.hasMoreElements(); ) {
      _POOL_ = (BufferedObjectPool) myEnum.nextElement();
      try {
        _POOL_.registFlush();
      } catch (Exception e) {
          log.error("POOL FLUSH EXCEPTION", e);
      }
    }
  }

//-------------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------- CONSTRUCTOR
//-------------------------------------------------------------------------------------------------
  public BufferedAgentPool() {
    super(60000L, "AgentPoolInnerMonitor");
  }

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------- INIT
//-------------------------------------------------------------------------------------------------
  protected void inner_init(Element TargetNode, String name) throws Exception {
    setName(name);
    Element SubNode = null;

    String LOGCHANNEL_ID = XMLUtil.getSubElementAttribute(TargetNode,
        "LOGGER", "ID");
    // Without a LOGGER ID the error is logged and LOG_CHANNEL_INSTANCE is left unchanged.
    if (LOGCHANNEL_ID == null) {
      log.error("LOGCHANNEL IS NOT SET.......");
    } else {
      if (log.isDebugEnabled()) {
        log.debug("LOGGER=>" + LOGCHANNEL_ID);
    }
      LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
    }

    // timeout

    Element TimeOutNode = (Element)TargetNode.getElementsByTagName("timeout").item(0);
    // The timeout block is optional, but once present all eight children must be given; without it
    // the eMsLocale defaults from the field initialisers stay in force.
    if (TimeOutNode != null) {
      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_CONNECT").
          item(0);
      INSTANCE_TIMEOUT_CONNECT = Integer.parseInt(SubNode.getAttribute("value"));

      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_INIT").
          item(0);
      INSTANCE_TIMEOUT_INIT = Integer.parseInt(SubNode.getAttribute("value"));
      if (log.isDebugEnabled()) {
          log.debug("INSTANCE_TIMEOUT_INIT=>" + String.valueOf(INSTANCE_TIMEOUT_INIT));
      }

      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_HELO").
          item(0);
      INSTANCE_TIMEOUT_HELO = Integer.parseInt(SubNode.getAttribute("value"));
      if (log.isDebugEnabled()) {
          log.debug("INSTANCE_TIMEOUT_HELO=>" + String.valueOf(INSTANCE_TIMEOUT_HELO));
      }

      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_MAILFROM").
          item(0);
      INSTANCE_TIMEOUT_MAILFROM = Integer.parseInt(SubNode.getAttribute(
          "value"));
      if (log.isDebugEnabled()) {
          log.debug("INSTANCE_TIMEOUT_MAILFROM=>" + String.valueOf(INSTANCE_TIMEOUT_MAILFROM));
      }

      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_RCPT").item(
          0);
      INSTANCE_TIMEOUT_RCPT = Integer.parseInt(SubNode.getAttribute("value"));
      if (log.isDebugEnabled()) {
          log.debug("INSTANCE_TIMEOUT_RCPT=>" + String.valueOf(INSTANCE_TIMEOUT_RCPT));
      }

      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_DATAINIT").
          item(0);
      INSTANCE_TIMEOUT_DATAINIT = Integer.parseInt(SubNode.getAttribute("value"));
      if (log.isDebugEnabled()) {
          log.debug("INSTANCE_TIMEOUT_DATAINIT=>" + String.valueOf(INSTANCE_TIMEOUT_DATAINIT));
      }

      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_DATABLOCK").item(0);
      INSTANCE_TIMEOUT_DATABLOCK = Integer.parseInt(SubNode.getAttribute("value"));
      if (log.isDebugEnabled()) {
          log.debug("INSTANCE_TIMEOUT_DATABLOCK=>" + String.valueOf(INSTANCE_TIMEOUT_DATABLOCK));
      }

      SubNode = (Element) TimeOutNode.getElementsByTagName("TIMEOUT_RSET").item(0);
      INSTANCE_TIMEOUT_RSET = Integer.parseInt(SubNode.getAttribute("value"));
      if (log.isDebugEnabled()) {
          log.debug("INSTANCE_TIMEOUT_RSET=>" + String.valueOf(INSTANCE_TIMEOUT_RSET));
      }

    }

	//-------------------------------------------------------- SMTP_REST_LIMIT
	SubNode = (Element)TargetNode.getElementsByTagName("rset").item(0);
	// Without an rset element SMTP_REST_LIMIT keeps its eMsLocale default.
	if (SubNode!=null)
		SMTP_REST_LIMIT = Integer.parseInt(SubNode.getAttribute("value"));

//-------------------------------------------------------- AGENT_CLASS_NAME
	SubNode = (Element)TargetNode.getElementsByTagName("subclass").item(0);
	AGENT_CLASS_NAME = SubNode.getAttribute("value");
	// An unknown class name fails here with ClassNotFoundException, before any worker is created.
	AGENT_CLASS = Class.forName(AGENT_CLASS_NAME);

//-------------------------------------------------------- WORKER_SIZE
	SubNode = (Element)TargetNode.getElementsByTagName("size").item(0);
	int iWorkerSize = Integer.parseInt(SubNode.getAttribute("value"));

//-------------------------------------------------------- RESET_SIZE
	SubNode = (Element)TargetNode.getElementsByTagName("resetsize").item(0);
	int iResetSize = Integer.parseInt(SubNode.getAttribute("value"));

//-------------------------------------------------------- BUFFER_SIZE
   SubNode = (Element)TargetNode.getElementsByTagName("buffersize").item(0);
   int iBufferSize = Integer.parseInt(SubNode.getAttribute("value"));

//-------------------------------------------------------- WAIT_EMPTY
	SubNode = (Element)TargetNode.getElementsByTagName("wait").item(0);
	// Only the exact lowercase string true enables waiting; True, yes or an empty value leave it
	// false.
	WAIT_EMPTY = "true".equals(SubNode.getAttribute("value"));

//-------------------------------------------------------- AGENT_WORK_DELAY
	SubNode = (Element)TargetNode.getElementsByTagName("delay").item(0);
	String sDelayValue = SubNode.getAttribute("value");
    if (log.isDebugEnabled()) {
      log.debug("{} AgentPool Delay: {}", name, sDelayValue);
    }

    // Integer.decode accepts decimal, hex and octal forms, so 1000, 0x3E8 and 01750 all give 1000.
    AGENT_WORK_DELAY = Integer.decode(sDelayValue);

    if (log.isDebugEnabled()) {
      log.debug("{} AgentPool DelayConvert: {}", name, AGENT_WORK_DELAY.toString());
    }

//-------------------------------------------------------- THREADGROUP
    group = new ThreadGroup(eMsLocale.EMS_ROOT_THREAD_GROUP, "AgentPool=>".concat(getName()));

//-------------------------------------------------------- INIT FLOW
	if (iResetSize==0) {
	  this.setWorkerSize(iWorkerSize);
	} else {
	  this.setWorkerSize(iWorkerSize, iResetSize);
	}

	this.resetBufferSize(iBufferSize);
  }

//-------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------ FLUSH
//-------------------------------------------------------------------------------------------------
  protected void inner_flush() throws Exception {
    // An empty buffer returns at once, without the flush log lines.
    if (STACK_OF_BUFFERED_OBJECT.size()==0) {
      return;
    }

	log("FLUSH REMAIN IN BUFFER");

    // Each pass wakes threads waiting on both locks, clears BUFFER_IS_MODIFIED and sleeps 3
    // seconds. The loop ends when the buffer is empty or nobody set the flag again during the
    // sleep, so registSpool calls arriving within each 3-second window keep the flush waiting.
    while (BUFFER_IS_MODIFIED&&STACK_OF_BUFFERED_OBJECT.size()>0) {
      synchronized (LOCK_OF_OUTPUT) {
        try {
          LOCK_OF_OUTPUT.notifyAll();
        }
        catch (Exception e) {}
      }

      synchronized (LOCK_OF_INPUT) {
        try {
          LOCK_OF_INPUT.notifyAll();
        }
        catch (Exception e) {}
      }

      BUFFER_IS_MODIFIED = false;

      //hold do flush remain...
      try {
        Thread.sleep(3000l);
      }
      catch (Exception e) {}
    }

	log("FLUSH REMAIN IN BUFFER END");
  }

  // regist(외부출력)
  public abstract void registSpool(String domain, String spool);

//-------------------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------- CREATE
//-------------------------------------------------------------------------------------------------
  protected Bufferable create(int seq, int level) throws Exception {
    if (log.isDebugEnabled()) {
        log("INTO CREATE METHOD");
    }
    // AGENT_CLASS needs a public no-argument constructor and must be a SmtpCommunicator that is
    // also a BufferedCommunicationActor and Bufferable, or the casts here throw
    // ClassCastException.
    SmtpCommunicator worker = (SmtpCommunicator) AGENT_CLASS.newInstance();
	// Timeouts are copied as int values when the worker is built, so later changes to the
	// INSTANCE_TIMEOUT fields reach only workers created afterwards.
	worker.setTIMEOUT_CONNECT(INSTANCE_TIMEOUT_CONNECT);
	worker.setTIMEOUT_INIT(INSTANCE_TIMEOUT_INIT);
	worker.setTIMEOUT_HELO(INSTANCE_TIMEOUT_HELO);
	worker.setTIMEOUT_MAILFROM(INSTANCE_TIMEOUT_MAILFROM);
	worker.setTIMEOUT_RCPT(INSTANCE_TIMEOUT_RCPT);
	worker.setTIMEOUT_DATAINIT(INSTANCE_TIMEOUT_DATAINIT);
	worker.setTIMEOUT_DATABLOCK(INSTANCE_TIMEOUT_DATABLOCK);
	worker.setTIMEOUT_RSET(INSTANCE_TIMEOUT_RSET);

    if (log.isDebugEnabled()) {
        log("CREATE INSTANCE");
    }
	((BufferedCommunicationActor)worker).setParameter(this, group, seq, AGENT_WORK_DELAY, SMTP_REST_LIMIT);
    if (log.isDebugEnabled()) {
        log("CREATE SUCCESS AND RETURN");
    }

    return (Bufferable)worker;
  }

//-------------------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------- CONTENT
//-------------------------------------------------------------------------------------------------
	// metadata
    protected Integer AGENT_WORK_DELAY = null;
	protected String AGENT_CLASS_NAME = null;
	protected Class AGENT_CLASS = null;
	protected Constructor AGENT_CLASS_CONSTRUCTOR = null;
	protected boolean WAIT_EMPTY = false;

    /**
     * eMsLocale default, replaced only when the zone has an rset element.
     */
    public int SMTP_REST_LIMIT = eMsLocale.SMTP_REST_LIMIT;

	// instance level timeout
	public int INSTANCE_TIMEOUT_CONNECT = eMsLocale.TIMEOUT_CONNECT;
	public int INSTANCE_TIMEOUT_INIT = eMsLocale.TIMEOUT_INIT;
	public int INSTANCE_TIMEOUT_HELO = eMsLocale.TIMEOUT_HELO;
	public int INSTANCE_TIMEOUT_MAILFROM = eMsLocale.TIMEOUT_MAILFROM;
	public int INSTANCE_TIMEOUT_RCPT = eMsLocale.TIMEOUT_RCPT;
	public int INSTANCE_TIMEOUT_DATAINIT = eMsLocale.TIMEOUT_DATAINIT;
	public int INSTANCE_TIMEOUT_DATABLOCK = eMsLocale.TIMEOUT_DATABLOCK;
	public int INSTANCE_TIMEOUT_RSET = eMsLocale.TIMEOUT_RSET;
}
