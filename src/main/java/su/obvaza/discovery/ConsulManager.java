/*
 * Holds back work until the Consul agent answers. start launches a daemon thread that asks for the
 * leader status once a second until a call succeeds or stop is called. Callers register Runnables
 * that run at once if the agent has already answered, or else wait in a list. The waiting thread
 * runs that list in registration order when the agent first answers.
 */
package su.obvaza.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import com.ecwid.consul.v1.ConsulClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.springframework.context.SmartLifecycle;

/**
 * Waits on a thread of its own until the Consul agent answers, then runs the after-connection
 * actions in the order they were added.
 */
public class ConsulManager implements SmartLifecycle {
  private static final Log log = LogFactory.getLog(ConsulManager.class);

  private final ConsulClient consulClient;
  private final List<Runnable> actions = new ArrayList<>();
  private volatile boolean running;
  /**
   * Only read or written while holding this object's monitor, so it needs no volatile; once set it
   * never goes back to false.
   */
  private boolean connected;

  public ConsulManager(ConsulClient consulClient) {
    this.consulClient = consulClient;
  }

  /**
   * Holding the monitor makes the check and the add atomic against the flush in waitForConsul, so
   * each action is either queued before the flush or run directly after it, never dropped.
   */
  public synchronized void addAfterConnectionEstablishedAction(Runnable action) {
    if (connected) {
      action.run();
    } else {
      actions.add(action);
    }
  }

  @Override
  public void start() {
    running = true;
    Thread thread = new Thread(this::waitForConsul);
    // A daemon thread lets the JVM exit even if the agent never answers.
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void stop() {
    running = false;
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  private void waitForConsul() {
    while (running) {
      try {
        // Any successful answer counts as connected; a RuntimeException from the client means the
        // agent is not reachable yet.
        consulClient.getStatusLeader();
        break;
      } catch (RuntimeException e) {
        log.warn("Consul agent does not answer: " + e.getMessage());
        LockSupport.parkNanos(1_000_000_000L);
      }
    }
    // If stop ended the loop first, queued actions are left unrun.
    if (running) {
      synchronized (this) {
        connected = true;
        actions.forEach(Runnable::run);
      }
    }
  }
}
