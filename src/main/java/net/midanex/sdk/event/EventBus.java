/*
 * Delivers Event objects to public methods that listeners mark with RtccEventListener, which are
 * found by reflection on each listener's own declared methods. register checks each marked method
 * and files it under its parameter class, in a map of insertion-ordered sets, and unregister
 * removes the same listener and method pairs. fire posts the dispatch to the main looper, so
 * handlers run on the UI thread after fire has returned. fireEvent walks from the event's concrete
 * class up to Event, calling each class's handlers in registration order, and stops at the first
 * handler that returns true. map and listeners are plain HashMap and HashSet, shared by
 * registration and dispatch without locking.
 */
package net.midanex.sdk.event;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.Logger;
import net.midanex.sdk.exception.RtccUnsupportedOperationException;

/**
 * RTC Cloud event bus
 */
public class EventBus {
  
  protected static Logger sLogger = Logger.get(Logger.LoggerType.EVENT_BUS);

  /**
   * Method call container
   */
  static class MethodCall {
    /**
     * Equality covers both listener and method, so unregister can build a new MethodCall and still
     * remove the one that register added.
     */
    protected final Object listener;
    protected final Method method;

    MethodCall(Object listener, Method method) {
      this.listener = listener;
      this.method = method;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
      // Null fields add 0, which keeps the hash consistent with equals.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((listener == null) ? 0 : listener.hashCode());
      result = prime * result + ((method == null) ? 0 : method.hashCode());
      return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) { return true; }
      if (obj == null) { return false; }
      if (!(obj instanceof MethodCall)) { return false; }
      MethodCall other = (MethodCall) obj;
      if (listener == null) {
        if (other.listener != null) { return false; }
      } else if (!listener.equals(other.listener)) { return false; }
      if (method == null) {
        if (other.method != null) { return false; }
      } else if (!method.equals(other.method)) { return false; }
      return true;
    }

    /**
     * Returns true only when the handler returns a true boolean. A void handler gets null from
     * Method.invoke and yields false. Access and argument errors are logged and return false. An
     * exception thrown inside the handler is rethrown as a RuntimeException, which leaves the
     * posted Runnable on the UI thread.
     */
    protected boolean invoke(Event event) {
      String errMsg = "Could not dispatch event: " + event.getClass().getSimpleName() + " to "
          + listener.getClass().getSimpleName() + "." + method.getName() + "(): ";
      try {
        Object result = method.invoke(listener, event);
        return result != null && result instanceof Boolean ? (Boolean) result : false;
      } catch (IllegalAccessException e) {
        sLogger.e(errMsg, e);
      } catch (IllegalArgumentException e) {
        sLogger.e(errMsg, e);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause != null) { throw new RuntimeException(errMsg + cause.getMessage(), cause); }
        throw new RuntimeException(errMsg + e.getMessage(), e);
      }
      return false;
    }
  }

  /**
   * getDeclaredMethods sees only methods declared on this exact class, not inherited ones. The
   * first marked method that fails a check throws RtccUnsupportedOperationException, and that
   * aborts the scan.
   */
  private static List<Method> getListenerMethods(Class<?> clazz) {
    List<Method> methods = new LinkedList<Method>();

    for (Method method : clazz.getDeclaredMethods()) {
      if (method.isAnnotationPresent(RtccEventListener.class)) {
        if (method.getParameterTypes().length != 1) { throw new RtccUnsupportedOperationException(
            "@RtccEventListener methods must have exactly one argument: " + method.toString()); }
        if (!Event.class.isAssignableFrom(method.getParameterTypes()[0])) { throw new RtccUnsupportedOperationException(
            "@RtccEventListener methods parameter must be a subclass of Event: "
                + method.toString()); }
        if (!Modifier.isPublic(method.getModifiers())) { throw new RtccUnsupportedOperationException(
            "@RtccEventListener methods must be declared as public: " + method.toString()); }
        // Only primitive void or boolean pass; a method returning a Boolean object is rejected.
        if (!Void.TYPE.equals(method.getReturnType()) && !Boolean.TYPE.equals(method.getReturnType())) { throw new RtccUnsupportedOperationException(
            "@RtccEventListener methods return type must be either void or boolean: " + method.toString()); }
        methods.add(method);
      }
    }
    return methods;
  }

  /**
   * Keyed by the exact parameter class of a handler. Dispatch looks up each class of the event's
   * hierarchy separately. Each set removes duplicates and keeps insertion order.
   */
  private final Map<Class<? extends Event>, Set<MethodCall>> map = new HashMap<Class<? extends Event>, Set<MethodCall>>();
  /**
   * Holds registered objects by their equals and hashCode, so an equal object counts as already
   * registered.
   */
  private final Set<Object> listeners =  new HashSet<Object>();

  /**
   * Creates the set on first lookup. unregister also calls this, so an empty set may remain, and
   * fireEvent skips it.
   */
  private Set<MethodCall> getSet(Class<? extends Event> clazz) {
    Set<MethodCall> set = map.get(clazz);
    if (set == null) {
      set = new LinkedHashSet<MethodCall>();
      map.put(clazz, set);
    }
    return set;
  }

  /**
   * register a listener for the purpose to catch fired events and prevent propagation with {@link RtccEventListener}
   * @param listener the listener to register
   * @see EventBus#unregister(Object)
   */
  @SuppressWarnings("unchecked")
  public <T> void register(T listener) {
    sLogger.d("register(%s)", listener);
    if (listener == null) {
      sLogger.e("listener must not be null");
      return;
    }
    // A duplicate register is logged and ignored, so no handler is filed twice.
    if (listeners.contains(listener)) {
      sLogger.e("A listener can only be registered once");
      return;
    }
    listeners.add(listener);
    List<Method> listenerMethods = getListenerMethods(listener.getClass());
    // The listener stays in listeners even with no marked methods, so a second register is refused
    // and unregister succeeds.
    if (listenerMethods.isEmpty()) {
      sLogger.w(listener.getClass().getName() + " listener has no @RtccEventListener method");
      return;
    }
    for (Method method : listenerMethods) {
      // The cast holds because getListenerMethods already checked that the parameter is an Event
      // subclass.
      getSet((Class<? extends Event>) method.getParameterTypes()[0]).add(new MethodCall(listener, method));
    }
  }

  /**
   * Unregister a previously registered listener
   * @param listener the listener to unregister
   * @see EventBus#register(Object)
   */
  @SuppressWarnings("unchecked")
  public <T> void unregister(T listener) {
    sLogger.d("unregister(%s)", listener);
    if (listener == null) {
      sLogger.e("listener must not be null");
      return;
    }
    if (!listeners.contains(listener)) {
      sLogger.e("A listener can only be unregistered if it has already been registered");
      return;
    }
    listeners.remove(listener);
    // The class is rescanned, which gives the same methods that register filed for this object.
    List<Method> listenerMethods = getListenerMethods(listener.getClass());
    if (listenerMethods.isEmpty()) { return; }
    Set<MethodCall> set = null;
    for (Method method : listenerMethods) {
      set = getSet((Class<? extends Event>) method.getParameterTypes()[0]);
      set.remove(new MethodCall(listener, method));
    }
  }

  /**
   * Bound to the main looper when the class loads, so every dispatch runs on the UI thread.
   */
  private final static Handler UI_HANDLER = new Handler(Looper.getMainLooper());

  /**
   * fire an event, this event will be passed to the {@link RtccEventListener} annotated methods with the same object type.
   * @param event the event to fire
   */
  public <T extends Event> void fire(final T event) {
    if (event == null) {
      sLogger.w("Can't fire a null Event");
      return;
    }
    // t0 is taken on the caller's thread and t1 inside the Runnable, so the log shows the
    // handlers' time and the total time. For example, fire at 100, run at 130 and finish at 135
    // log "5ms [35ms]".
    final long t0 = System.currentTimeMillis();
    // The full toString is built only at debug level; otherwise just the simple class name is
    // used.
    sLogger.d("-> fire(" + (sLogger.isLoggable(Logger.LoggerLevel.DEBUG) ? event.toString()
        : event.getClass().getSimpleName()) + ")");
    UI_HANDLER.post(new Runnable() {
      @Override
      public void run() {
        long t1 = System.currentTimeMillis();
        int fired = fireEvent(event);
        if (sLogger.isLoggable(Logger.LoggerLevel.DEBUG)) {
          long t2 = System.currentTimeMillis();
          sLogger.d("<- fire(" + event.getClass().getSimpleName() + ") " + fired
              + " method in " + (t2 - t1) + "ms [" + (t2 - t0) + "ms]");
        }
      }
    });
  }

  /**
   * Returns how many handlers ran, counting the one that stopped propagation. For example, with
   * Sub extends Base extends Event, where Sub's handlers A returns false and B returns true, A and
   * B run, the result is 2, and Base's handlers never run.
   */
  protected <T extends Event> int fireEvent(T event) {
    Set<MethodCall> list;
    Class<?> clazz = null;
    int fired = 0;
    boolean hasListeners = false;
    do {
      // The first pass uses the concrete class; each later pass moves one superclass up.
      clazz = clazz == null ? event.getClass() : clazz.getSuperclass();
      // Each class's listeners are copied into a LinkedHashSet snapshot, so register or unregister
      // during dispatch does not affect this pass. The copy keeps registration order.
      // Continue jumps to the loop condition, which ends the walk after Event.
      if (clazz == null || !map.containsKey(clazz) || (list = new LinkedHashSet<MethodCall>(map.get(clazz))).isEmpty()) {
        continue;
      }
      // Set only when some class in the chain had at least one handler.
      hasListeners = true;
      for (MethodCall mc : list) {
        sLogger.d("--> %s.%s(%s)", mc.listener.getClass().getSimpleName(), mc.method.getName(),
            clazz.getSimpleName());
        fired++;
        if (mc.invoke(event)) {
          sLogger.d("--x %s.%s() prevented %s from bubbling up the Event hierarchy",
              mc.listener.getClass().getSimpleName(), mc.method.getName(), clazz.getSimpleName());
          // a listener returning true stops the propagation to superclass listeners
          return fired;
        }
      }
    } while (clazz != null && !Event.class.equals(clazz));
    // Warns only when no class from the concrete type up to Event had any handler.
    if (!hasListeners) {
      sLogger.w("Dead event ! %s has no listener registered", event.getClass().getSimpleName());
    }
    return fired;
  }
  
  /**
   * The body is empty, so calling it changes nothing; debug output here depends only on sLogger's
   * level.
   */
  @Deprecated
  public static void enableDebugLogging(boolean enable) {
  }

}
