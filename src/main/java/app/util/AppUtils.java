/*
 * Static helpers shared across the app, grouped by concern: argument, state and thread checks;
 * blocking waits on Play services Tasks; protocol-buffer wire parsing (varints, length-delimited
 * fields, unknown fields, groups) and UTF-8 byte decoding; reflective text dumps of messages; a
 * Parcel reader and writer built on field headers; a 64-bit byte hash; amount, date and
 * password-policy formatting; and navigation that saves and restores the last selected screen as
 * JSON. Several families come as parallel variants typed against different message, byte-string
 * and holder classes, so a change to one variant leaves the others as they were. The wire readers
 * share a holder object: each read stores its value in holder.a, holder.b or holder.c and returns
 * the next byte offset, and callers pass that offset into the next read. The static Boolean and
 * Context fields cache device-feature and instant-app answers for the life of the process.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;

import app.core.AppConfig;
import app.core.UrlWhitelist;
import app.session.SessionState;
import app.ui.guard.ListType;
import app.text.StringConcat;
import c.c.a.a.e.j;
import c.c.a.a.i.c.a1;
import c.c.a.a.i.c.c0;
import c.c.a.a.i.c.d1;
import c.c.a.a.i.c.d2;
import c.c.a.a.i.c.e1;
import c.c.a.a.i.c.h3;
import c.c.a.a.i.c.h4;
import c.c.a.a.i.c.u;
import c.c.a.a.i.c.y;
import c.c.a.a.i.c.y0;
import c.c.a.a.i.c.z0;
import c.c.a.a.i.g.c2;
import c.c.a.a.i.g.c5;
import c.c.a.a.i.g.g2;
import c.c.a.a.i.g.g3;
import c.c.a.a.i.g.i1;
import c.c.a.a.i.g.i3;
import c.c.a.a.i.g.j3;
import c.c.a.a.i.g.n3;
import c.c.a.a.i.g.o3;
import c.c.a.a.i.g.o4;
import c.c.a.a.i.g.r4;
import c.c.a.a.i.g.r5;
import c.c.a.a.i.g.u6;
import c.c.a.a.i.g.y5;
import c.c.a.a.i.g.z1;
import c.c.a.a.i.i.b5;
import c.c.a.a.i.i.j0;
import c.c.a.a.i.i.n0;
import c.c.a.a.i.i.o1;
import c.c.a.a.i.i.r1;
import c.c.a.a.i.i.v1;
import c.c.a.a.i.i.v2;
import c.c.a.a.i.i.y3;
import c.c.a.a.m.h;
import c.c.b.b_2;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;
import com.allevel.tembanking.ui.main.BankParameterListActivity;
import com.allevel.tembanking.ui.main.DashboardActivity;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.CameraSource;
import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public final class AppUtils
{
  /**
   * Caches whether the device reports the watch system feature; null until isWatch first asks the
   * package manager, then reused for every later call whatever context is passed.
   */
  public static Boolean watchFeature;
  /**
   * Caches the cn.google system feature; it is filled only by isCnGoogleDevice, and only after
   * isWatch has returned true.
   */
  public static Boolean cnGoogleFeature;
  public static Boolean deviceFeature;
  /**
   * Application context that the cached instant-app answer belongs to; isInstantApp2 compares it
   * by identity and recomputes when a different application context arrives.
   */
  public static Context instantAppContext;
  /**
   * Cached instant-app answer; isInstantApp2 resets it to null before each recomputation, so a
   * null here always means "not yet known".
   */
  public static Boolean instantAppResult;

  /**
   * Asserts that an argument is true. If it is not, throws an
   * {@link IllegalArgumentException} without a message.
   *
   * @param b argument to assert true
   * @throws IllegalArgumentException if {@code b} is false
   */
  public static void checkArgument(boolean b)
  {
    if (!b)
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Asserts that the {@code reference} parameter is not null. If it is null, throws
   * a {@link NullPointerException}.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static <T> T requireNonNullRef(T reference)
  {
    // Objects.requireNonNull throws a NullPointerException carrying the fixed text "null
    // reference"; the same instance is then returned so callers can check and assign in one
    // expression.
    Objects.requireNonNull(reference, "null reference");
    return reference;
  }

  /**
   * Asserts that an argument is true. If it is not, throws an
   * {@link IllegalArgumentException} with the given message.
   *
   * @param b       argument to assert true
   * @param message the message to include in the exception
   * @throws IllegalArgumentException if {@code b} is false
   */
  public static void checkArgumentMessage(boolean b, Object message)
  {
    if (!b)
    {
      // String.valueOf turns a null message into the text "null" instead of failing, so the
      // exception is still thrown with some message.
      throw new IllegalArgumentException(String.valueOf(message));
    }
  }

  /**
   * Asserts that the expression is true. If it is not, throws an
   * {@link IllegalStateException} without a message.
   *
   * @param expression must be true to avoid an exception
   * @throws IllegalStateException if expression is false
   */
  public static void checkState(boolean expression)
  {
    if (!expression)
    {
      throw new IllegalStateException();
    }
  }

  /**
   * Asserts that the expression is true. If it is not, throws an
   * {@link IllegalStateException} with the specified message.
   *
   * @param expression must be true to avoid an exception
   * @param message    the message to include in the exception
   * @throws IllegalStateException if expression is false
   */
  public static void checkStateMessage(boolean expression, Object message)
  {
    if (!expression)
    {
      throw new IllegalStateException(String.valueOf(message));
    }
  }

  /**
   * Asserts that this method is being called on the provided {@link Handler#getLooper() looper's}
   * thread.
   *
   * @param handler A non-null handler
   * @throws IllegalStateException if this method is not called on the handler's thread.
   */
  public static void checkHandlerThread(Handler handler)
  {
    // Compares looper identity; a thread with no looper gets null from myLooper, which differs
    // from a handler's looper, so it fails this check too.
    if (Looper.myLooper() != handler.getLooper())
    {
      throw new IllegalStateException("Must be called on the handler thread");
    }
  }

  /**
   * Returns the result of a completed task, or throws if it was canceled or failed.
   */
  public static <TResult> TResult getTaskResult(Task<TResult> task) throws ExecutionException
  {
    // Checked in this order: isSuccessful() first, then isCanceled(). Anything else is reported as
    // an ExecutionException wrapping task.getException().
    if (task.isSuccessful())
    {
      return task.getResult();
    }

    if (task.isCanceled())
    {
      // A canceled task is reported with CancellationException rather than ExecutionException, so
      // callers that catch only ExecutionException will see cancellation propagate past them.
      throw new CancellationException("Task is already canceled");
    }
    throw new ExecutionException(task.getException());
  }

  /**
   * Throws {@link IllegalStateException} if the current thread is the main thread.
   *
   * @param msg Exception message to use if current thread is the main thread.
   * @throws IllegalStateException If current thread is the main thread.
   */
  public static void checkNotMainThread(String msg)
  {
    // A background thread with no looper gets null from myLooper, which differs from the main
    // looper, so it passes this check.
    if (Looper.getMainLooper() == Looper.myLooper())
    {
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Throws {@link IllegalStateException} if the current thread is not the main thread.
   *
   * @param msg Exception message to use if current thread is not the main thread.
   * @throws IllegalStateException If current thread is not the main thread.
   */
  public static void checkMainThread(String msg)
  {
    if (Looper.getMainLooper() != Looper.myLooper())
    {
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Blocks until the provided {@link Task} completes and returns its result.
   *
   * @param task      A {@link Task} to wait to be resolved. Must not be {@code null}.
   * @param timeout   The maximum time to wait.
   * @param unit      The {@link TimeUnit} representing the timeout.
   * @return result   The task result or {@code null}.
   * @throws InterruptedException     If the current thread was interrupted while waiting.
   * @throws ExecutionException       If the task completed exceptionally.
   * @throws IllegalStateException    If called on the main thread.
   * @throws TimeoutException         If the task result isn't available before time runs out.
   */
  public static <TResult> TResult awaitTaskTimeout(Task<TResult> task, long timeout,
      TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
  {
    // The main-thread check runs first, so a null task passed on the main thread reports the
    // thread error rather than the null argument.
    checkNotMainThread("Must not be called on the main application thread");
    requireNonNullWithMessage(task, "Task must not be null");
    requireNonNullWithMessage(unit, "TimeUnit must not be null");

    // When task.isComplete() holds, the result is read without registering any listener.
    if (task.isComplete())
    {
      return getTaskResult(task);
    }

    c.c.a.a.m.i latch = new c.c.a.a.m.i(null);
    Executor executor = h.a;
    // One listener is registered for success, failure and cancellation; latch.a is awaited below.
    task.addOnSuccessListener(executor, latch);
    task.addOnFailureListener(executor, latch);
    task.addOnCanceledListener(executor, latch);

    // A false result from the timed await is treated as a timeout and turned into
    // TimeoutException; the three listeners stay registered on the task afterwards.
    if (!latch.a.await(timeout, unit))
    {
      throw new TimeoutException("Timed out waiting for Task");
    }

    // After the wait the task is read through getTaskResult, so success, cancellation and failure
    // are reported exactly as on the already-complete path above.
    return getTaskResult(task);
  }

  /**
   * Throws a {@link NullPointerException} if an object reference is null.
   *
   * @param reference an object reference
   * @param errorMessage NullPointerException message to use if object reference is null
   * @throws NullPointerException with the errorMessage specified if {@code reference} is null
   */
  public static <T> T requireNonNullWithMessage(T reference, Object errorMessage)
  {
    // Returning the reference lets calls nest inside assignments; the message object is only
    // turned into text when the check fails, so building it costs nothing on success.
    if (reference == null)
    {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  @TargetApi(26)
  public static boolean isCnGoogleDevice(Context context)
  {
    // Only watches are considered: the cn.google feature is looked up and cached only after
    // isWatch returns true, and a true answer further needs an SDK level below 26.
    if (isWatch(context))
    {
      if (cnGoogleFeature == null)
      {
        cnGoogleFeature = context.getPackageManager().hasSystemFeature("cn.google");
      }
      // For example a watch with the feature on SDK 25 yields true, while the same watch on SDK 26
      // or later yields false.
      if (cnGoogleFeature && !isOreoOrLater())
      {
        return true;
      }
    }
    return false;
  }

  @TargetApi(20)
  public static boolean isWatch(Context context)
  {
    // The first call fixes the answer for the process: later calls return the cached Boolean even
    // when given another context, since watchFeature is static.
    if (watchFeature == null)
    {
      watchFeature = context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
    }

    return watchFeature;
  }

  public static boolean isOreoOrLater()
  {
    // PackageManager.isInstantApp exists only from SDK 26, which is why isInstantApp2 branches on
    // this check.
    return Build.VERSION.SDK_INT >= 26;
  }

  /**
   * Answers whether the app runs as an instant app, caching the answer per application context;
   * synchronized so the two static cache fields are read and written by one thread at a time.
   */
  public static synchronized boolean isInstantApp2(Context context)
  {
    Context applicationContext = context.getApplicationContext();
    // The cache is reused only when the very same application context instance is seen again; a
    // different instance forces a fresh lookup.
    if (instantAppContext != null && instantAppResult != null && instantAppContext == applicationContext)
    {
      return instantAppResult;
    }

    instantAppResult = null;

    // From SDK 26 the package manager answers directly; below that, whether the instant-apps
    // runtime class can be loaded from the context's class loader is taken as the answer.
    if (isOreoOrLater())
    {
      instantAppResult = applicationContext.getPackageManager().isInstantApp();
    }
    else
    {
      try
      {
        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        instantAppResult = Boolean.TRUE;
      }
      catch (ClassNotFoundException ignored)
      {
        // A missing class means false; if loading fails with some other throwable, it propagates
        // with instantAppResult left null, so the next call recomputes instead of using a stale
        // value.
        instantAppResult = Boolean.FALSE;
      }
    }
    instantAppContext = applicationContext;
    return instantAppResult;
  }

  /**
   * Inserts an underscore before every uppercase character, including the first, and lowercases
   * it: "fooBar" becomes "foo_bar" and "FooBar" becomes "_foo_bar". Used for field names by
   * dumpMessage.
   */
  public static final String camelToSnake(String data)
  {
    StringBuilder result = new StringBuilder();
    for (int index = 0; index < data.length(); index++)
    {
      char c = data.charAt(index);
      if (Character.isUpperCase(c))
      {
        result.append("_");
      }
      result.append(Character.toLowerCase(c));
    }
    return result.toString();
  }

  /**
   * Same mapping as camelToSnake, called from dumpLiteMessage; for instance "itemCount" becomes
   * "item_count".
   */
  public static final String camelToSnakeAlt(String data)
  {
    StringBuilder result = new StringBuilder();
    for (int index = 0; index < data.length(); index++)
    {
      char c = data.charAt(index);
      if (Character.isUpperCase(c))
      {
        result.append("_");
      }
      result.append(Character.toLowerCase(c));
    }
    return result.toString();
  }

  /**
   * Same mapping again, called from dumpMicroMessage; a leading capital still yields a leading
   * underscore, so "Id" becomes "_id".
   */
  public static final String camelToSnakeCopy(String data)
  {
    StringBuilder result = new StringBuilder();
    for (int index = 0; index < data.length(); index++)
    {
      char c = data.charAt(index);
      if (Character.isUpperCase(c))
      {
        result.append("_");
      }
      result.append(Character.toLowerCase(c));
    }
    return result.toString();
  }

  /**
   * Unlike camelToSnake, the first character is lowercased without an underscore, so "FooBar"
   * becomes "foo_bar" and "fooBAR" becomes "foo_b_a_r". Used by appendNanoField.
   */
  public static String lowerCamelToSnake(String data)
  {
    StringBuffer result = new StringBuffer();
    for (int index = 0; index < data.length(); index++)
    {
      char c = data.charAt(index);
      if (index != 0 && Character.isUpperCase(c))
      {
        result.append('_');
        c = Character.toLowerCase(c);
      }
      else if (index == 0)
      {
        c = Character.toLowerCase(c);
      }
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Same rule as lowerCamelToSnake, used by appendNanoFieldMicro; an empty string gives an empty
   * result because the loop never runs.
   */
  public static String lowerCamelToSnakeCopy(String data)
  {
    StringBuffer result = new StringBuffer();
    for (int index = 0; index < data.length(); index++)
    {
      char c = data.charAt(index);
      if (index != 0 && Character.isUpperCase(c))
      {
        result.append('_');
        c = Character.toLowerCase(c);
      }
      else if (index == 0)
      {
        c = Character.toLowerCase(c);
      }
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Same rule again, used by appendNanoFieldLite.
   */
  public static String lowerCamelToSnakeBuffer(String data)
  {
    StringBuffer result = new StringBuffer();
    for (int index = 0; index < data.length(); index++)
    {
      char c = data.charAt(index);
      if (index != 0 && Character.isUpperCase(c))
      {
        result.append('_');
        c = Character.toLowerCase(c);
      }
      else if (index == 0)
      {
        c = Character.toLowerCase(c);
      }
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Writes the fields of a message as indented text into buf by reflecting over the getters its
   * class declares, then appends extension values and unknown fields. Mutually recursive with
   * appendMessageField, which calls back here for nested y0 messages with the indent raised by
   * two.
   */
  public static void dumpMessage(d2 proto, StringBuilder buf, int indent)
  {
    HashMap<String, Method> getters = new HashMap<>();
    HashMap<String, Method> setters = new HashMap<>();
    TreeSet<String> getterList = new TreeSet<>();
    Method[] methods = proto.getClass().getDeclaredMethods();
    // Every declared method is recorded as a possible setter by name; zero-argument methods also
    // count as getters, and those starting with "get" are visited in sorted order, which fixes the
    // order fields appear in the output.
    for (Method m : methods)
    {
      setters.put(m.getName(), m);
      if (m.getParameterTypes().length == 0)
      {
        getters.put(m.getName(), m);
        if (m.getName().startsWith("get"))
        {
          getterList.add(m.getName());
        }
      }
    }
    for (String name : getterList)
    {
      // Since every name in getterList starts with "get", replaceFirst strips that prefix:
      // "getNameList" gives "NameList".
      String camelName = name.replaceFirst("get", "");
      Method caseMethod;
      // Repeated fields: a getter "getFooList" that returns java.util.List is printed under "foo",
      // once per element, by appendMessageField. The OrBuilderList variants and a bare "getList"
      // are excluded.
      if (camelName.endsWith("List") && !camelName.endsWith("OrBuilderList") && !camelName.equals(
          "List"))
      {
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        // The trailing "List" is cut off and the first letter lowercased: "NameList" becomes
        // "name", which camelToSnake leaves as "name".
        String suffix = camelName.substring(1, camelName.length() - "List".length());
        String listFieldName = prefix + suffix;
        caseMethod = getters.get(name);
        if (caseMethod != null && caseMethod.getReturnType()
                                            .equals(List.class))
        {
          Object value = y0.l(caseMethod, proto);
          appendMessageField(buf, indent, camelToSnake(listFieldName), value);
          continue;
        }
      }
      // Map fields follow the same pattern with the suffix "Map", but the getter must also be
      // public and carry no @Deprecated annotation to be printed.
      if (camelName.endsWith("Map") && !camelName.equals("Map"))
      {
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1, camelName.length() - "Map".length());
        String mapFieldName = prefix + suffix;
        caseMethod = getters.get(name);
        if (caseMethod != null && caseMethod.getReturnType()
                                            .equals(Map.class) && !caseMethod.isAnnotationPresent(
            Deprecated.class) && Modifier.isPublic(caseMethod.getModifiers()))
        {
          Object value = y0.l(caseMethod, proto);
          appendMessageField(buf, indent, camelToSnake(mapFieldName), value);
          continue;
        }
      }
      // Singular fields are considered only when a same-named setter exists, which filters out
      // getters that have no matching setter.
      if (setters.get("set" + camelName) != null)
      {
        // A "FooBytes" accessor is skipped whenever a "getFoo" getter exists, so the field is
        // printed once through getFoo rather than a second time as bytes.
        if (camelName.endsWith("Bytes") && getters.containsKey("get" + camelName.substring(0,
            camelName.length() - "Bytes".length())))
        {
          continue;
        }
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1);
        String mixcaseFieldName = prefix + suffix;
        caseMethod = getters.get("get" + camelName);
        // A "hasFoo" method, when present, decides whether the field is printed; without one, the
        // default-value checks below decide.
        Method hazzer = getters.get("has" + camelName);
        if (caseMethod != null)
        {
          Object value = y0.l(caseMethod, proto);
          boolean emit = true;
          if (hazzer == null)
          {
            // without a "has" method, fields holding their default value are skipped
            if (value instanceof Boolean)
            {
              emit = (Boolean) value;
            }
            else if (value instanceof Integer)
            {
              emit = (Integer) value != 0;
            }
            else if (value instanceof Float)
            {
              emit = (Float) value != 0;
            }
            else if (value instanceof Double)
            {
              emit = (Double) value != 0;
            }
            else if (value instanceof String)
            {
              emit = !value.equals("");
            }
            else if (value instanceof y)
            {
              // Byte strings are compared with y.c_4, the value the readers store for zero-length
              // bytes, so an empty byte field is left out.
              emit = !value.equals(y.c_4);
            }
            else if (value instanceof d2)
            {
              // A nested message is left out only when it is the very instance returned by its own
              // h(), compared by reference, not by equals.
              emit = value != ((d2) value).h();
            }
            else if (value instanceof Enum)
            {
              // Enums are left out at ordinal 0, so an enum still at its first constant prints
              // nothing.
              emit = ((Enum<?>) value).ordinal() != 0;
            }
          }
          else
          {
            // The has-method result is cast to Boolean, so it must return boolean; the getter
            // value fetched above is printed only when it is true.
            emit = (Boolean) y0.l(hazzer, proto);
          }
          if (emit)
          {
            appendMessageField(buf, indent, camelToSnake(mixcaseFieldName), value);
          }
        }
      }
    }
    // For extendable messages, each entry iterated from zzjv.c() is printed under the fixed name
    // "[0]", with only its value and not its key.
    if (proto instanceof y0.c_2)
    {
      Iterator it = ((y0.c_2) proto).zzjv.c();
      while (it.hasNext())
      {
        Map.Entry entry = (Map.Entry) it.next();
        appendMessageField(buf, indent, "[0]", entry.getValue());
      }
    }
    // The cast to y0 means proto must be a y0 here, not just any d2. Each stored tag is shifted
    // right by three to drop the wire type, so tag 18 prints as field 2.
    h3 unknownFields = ((y0) proto).zzjp;
    if (unknownFields != null)
    {
      // unknownFields.a is the entry count, while b holds the tags and c_4 the values at the same
      // index.
      for (int index = 0; index < unknownFields.a; index++)
      {
        int tag = unknownFields.b[index];
        Object value = unknownFields.c_4[index];
        appendMessageField(buf, indent, String.valueOf(tag >>> 3), value);
      }
    }
  }

  /**
   * Same walk as dumpMessage for v2 messages: values are read through o1.l, names go through
   * camelToSnakeCopy, byte strings compare against j0.c_4 and nested defaults come from b().
   * appendMicroField recurses back here for o1 values.
   */
  public static void dumpMicroMessage(v2 proto, StringBuilder buf, int indent)
  {
    HashMap<String, Method> getters = new HashMap<>();
    HashMap<String, Method> setters = new HashMap<>();
    TreeSet<String> getterList = new TreeSet<>();
    Method[] methods = proto.getClass().getDeclaredMethods();
    for (Method m : methods)
    {
      setters.put(m.getName(), m);
      if (m.getParameterTypes().length == 0)
      {
        getters.put(m.getName(), m);
        if (m.getName().startsWith("get"))
        {
          getterList.add(m.getName());
        }
      }
    }
    for (String name : getterList)
    {
      String camelName = name.replaceFirst("get", "");
      Method caseMethod;
      if (camelName.endsWith("List") && !camelName.endsWith("OrBuilderList") && !camelName.equals(
          "List"))
      {
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1, camelName.length() - "List".length());
        String listFieldName = prefix + suffix;
        caseMethod = getters.get(name);
        if (caseMethod != null && caseMethod.getReturnType()
                                            .equals(List.class))
        {
          Object value = o1.l(caseMethod, proto);
          appendMicroField(buf, indent, camelToSnakeCopy(listFieldName), value);
          continue;
        }
      }
      if (camelName.endsWith("Map") && !camelName.equals("Map"))
      {
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1, camelName.length() - "Map".length());
        String mapFieldName = prefix + suffix;
        caseMethod = getters.get(name);
        if (caseMethod != null && caseMethod.getReturnType()
                                            .equals(Map.class) && !caseMethod.isAnnotationPresent(
            Deprecated.class) && Modifier.isPublic(caseMethod.getModifiers()))
        {
          Object value = o1.l(caseMethod, proto);
          appendMicroField(buf, indent, camelToSnakeCopy(mapFieldName), value);
          continue;
        }
      }
      if (setters.get("set" + camelName) != null)
      {
        if (camelName.endsWith("Bytes") && getters.containsKey("get" + camelName.substring(0,
            camelName.length() - "Bytes".length())))
        {
          continue;
        }
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1);
        String mixcaseFieldName = prefix + suffix;
        caseMethod = getters.get("get" + camelName);
        Method hazzer = getters.get("has" + camelName);
        if (caseMethod != null)
        {
          Object value = o1.l(caseMethod, proto);
          boolean emit = true;
          if (hazzer == null)
          {
            if (value instanceof Boolean)
            {
              emit = (Boolean) value;
            }
            else if (value instanceof Integer)
            {
              emit = (Integer) value != 0;
            }
            else if (value instanceof Float)
            {
              emit = (Float) value != 0;
            }
            else if (value instanceof Double)
            {
              emit = (Double) value != 0;
            }
            else if (value instanceof String)
            {
              emit = !value.equals("");
            }
            else if (value instanceof j0)
            {
              emit = !value.equals(j0.c_4);
            }
            else if (value instanceof v2)
            {
              emit = value != ((v2) value).b();
            }
            else if (value instanceof Enum)
            {
              emit = ((Enum<?>) value).ordinal() != 0;
            }
          }
          else
          {
            emit = (Boolean) o1.l(hazzer, proto);
          }
          if (emit)
          {
            appendMicroField(buf, indent, camelToSnakeCopy(mixcaseFieldName), value);
          }
        }
      }
    }
    // Extension entries from zzwp.c() are printed under "[0]"; the cast to o1 below requires proto
    // to be an o1.
    if (proto instanceof o1.c_2)
    {
      Iterator it = ((o1.c_2) proto).zzwp.c();
      while (it.hasNext())
      {
        Map.Entry entry = (Map.Entry) it.next();
        appendMicroField(buf, indent, "[0]", entry.getValue());
      }
    }
    y3 unknownFields = ((o1) proto).zzwj;
    if (unknownFields != null)
    {
      // Tag 26, for instance, is printed as field 3 once the three wire-type bits are shifted off.
      for (int index = 0; index < unknownFields.a; index++)
      {
        int tag = unknownFields.b[index];
        Object value = unknownFields.c_4[index];
        appendMicroField(buf, indent, String.valueOf(tag >>> 3), value);
      }
    }
  }

  /**
   * Same walk for o4 messages: getters run through g3.o, names through camelToSnakeAlt, and byte
   * strings compare with c2.c_4. appendLiteField recurses back here for g3 values.
   */
  public static void dumpLiteMessage(o4 proto, StringBuilder buf, int indent)
  {
    HashMap<String, Method> getters = new HashMap<>();
    HashMap<String, Method> setters = new HashMap<>();
    TreeSet<String> getterList = new TreeSet<>();
    Method[] methods = proto.getClass().getDeclaredMethods();
    for (Method m : methods)
    {
      setters.put(m.getName(), m);
      if (m.getParameterTypes().length == 0)
      {
        getters.put(m.getName(), m);
        if (m.getName().startsWith("get"))
        {
          getterList.add(m.getName());
        }
      }
    }
    for (String name : getterList)
    {
      String camelName = name.replaceFirst("get", "");
      Method caseMethod;
      if (camelName.endsWith("List") && !camelName.endsWith("OrBuilderList") && !camelName.equals(
          "List"))
      {
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1, camelName.length() - "List".length());
        String listFieldName = prefix + suffix;
        caseMethod = getters.get(name);
        if (caseMethod != null && caseMethod.getReturnType()
                                            .equals(List.class))
        {
          Object value = g3.o(caseMethod, proto);
          appendLiteField(buf, indent, camelToSnakeAlt(listFieldName), value);
          continue;
        }
      }
      if (camelName.endsWith("Map") && !camelName.equals("Map"))
      {
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1, camelName.length() - "Map".length());
        String mapFieldName = prefix + suffix;
        caseMethod = getters.get(name);
        if (caseMethod != null && caseMethod.getReturnType()
                                            .equals(Map.class) && !caseMethod.isAnnotationPresent(
            Deprecated.class) && Modifier.isPublic(caseMethod.getModifiers()))
        {
          Object value = g3.o(caseMethod, proto);
          appendLiteField(buf, indent, camelToSnakeAlt(mapFieldName), value);
          continue;
        }
      }
      if (setters.get("set" + camelName) != null)
      {
        if (camelName.endsWith("Bytes") && getters.containsKey("get" + camelName.substring(0,
            camelName.length() - "Bytes".length())))
        {
          continue;
        }
        String prefix = camelName.substring(0, 1)
                                 .toLowerCase();
        String suffix = camelName.substring(1);
        String mixcaseFieldName = prefix + suffix;
        caseMethod = getters.get("get" + camelName);
        Method hazzer = getters.get("has" + camelName);
        if (caseMethod != null)
        {
          Object value = g3.o(caseMethod, proto);
          boolean emit = true;
          if (hazzer == null)
          {
            if (value instanceof Boolean)
            {
              emit = (Boolean) value;
            }
            else if (value instanceof Integer)
            {
              emit = (Integer) value != 0;
            }
            else if (value instanceof Float)
            {
              emit = (Float) value != 0;
            }
            else if (value instanceof Double)
            {
              emit = (Double) value != 0;
            }
            else if (value instanceof String)
            {
              emit = !value.equals("");
            }
            else if (value instanceof c2)
            {
              emit = !value.equals(c2.c_4);
            }
            else if (value instanceof o4)
            {
              emit = value != ((o4) value).b();
            }
            else if (value instanceof Enum)
            {
              emit = ((Enum<?>) value).ordinal() != 0;
            }
          }
          else
          {
            emit = (Boolean) g3.o(hazzer, proto);
          }
          if (emit)
          {
            appendLiteField(buf, indent, camelToSnakeAlt(mixcaseFieldName), value);
          }
        }
      }
    }
    if (proto instanceof g3.c_2)
    {
      Iterator it = ((g3.c_2) proto).zzagt.c();
      if (it.hasNext())
      {
        ((Map.Entry) it.next()).getKey();
        throw new NoSuchMethodError();
      }
    }
    // The unknown-field loop matches the other two dumps: r5 keeps the count in a, the tags in b
    // and the values in c_4.
    r5 unknownFields = ((g3) proto).zzagn;
    if (unknownFields != null)
    {
      for (int index = 0; index < unknownFields.a; index++)
      {
        int tag = unknownFields.b[index];
        Object value = unknownFields.c_4[index];
        appendLiteField(buf, indent, String.valueOf(tag >>> 3), value);
      }
    }
  }

  /**
   * Escapes bytes in the format used in protocol buffer text format, which is the same as the
   * format used for C string literals. All bytes that are not printable 7-bit ASCII characters are
   * escaped, as well as backslash, single-quote, and double-quote characters. Characters for which
   * no defined short-hand escape sequence is defined will be escaped using 3-digit octal sequences.
   *
   * @param input the input string to escape.
   *
   * @return the escaped string.
   */
  public static String escapeBytes(c2 input)
  {
    StringBuilder builder = new StringBuilder(input.size());
    for (int index = 0; index < input.size(); index++)
    {
      // The octal branch masks each digit, so it emits three digits whatever sign z returns; a
      // byte 0xFF gives \377 either way.
      int b = input.z(index);
      switch (b)
      {
        // 0x07 and 0x0b have no Java character escape, so they are written as numbers here; they
        // map to \a and \v.
        case 0x07:
          builder.append("\\a");
          break;
        case '\b':
          builder.append("\\b");
          break;
        case '\f':
          builder.append("\\f");
          break;
        case '\n':
          builder.append("\\n");
          break;
        case '\r':
          builder.append("\\r");
          break;
        case '\t':
          builder.append("\\t");
          break;
        case 0x0b:
          builder.append("\\v");
          break;
        case '\\':
          builder.append("\\\\");
          break;
        case '\'':
          builder.append("\\\'");
          break;
        case '"':
          builder.append("\\\"");
          break;
        default:
          // Printable ASCII from space to tilde is copied as-is; everything else, including 0x7F,
          // becomes a three-digit octal escape.
          if (b >= 0x20 && b <= 0x7e)
          {
            builder.append((char) b);
          }
          else
          {
            builder.append('\\');
            // Octal digits go from the high two bits down: byte 0x1B becomes \033, from 0, 3 and
            // 3.
            builder.append((char) ('0' + ((b >>> 6) & 3)));
            builder.append((char) ('0' + ((b >>> 3) & 7)));
            builder.append((char) ('0' + (b & 7)));
          }
          break;
      }
    }
    return builder.toString();
  }

  /**
   * Same escaping as escapeBytes for j0 byte strings, reading each byte through w(index); used by
   * appendMicroField.
   */
  public static String escapeBytesFromJ(j0 input)
  {
    StringBuilder builder = new StringBuilder(input.size());
    for (int index = 0; index < input.size(); index++)
    {
      int b = input.w(index);
      switch (b)
      {
        case 0x07:
          builder.append("\\a");
          break;
        case '\b':
          builder.append("\\b");
          break;
        case '\f':
          builder.append("\\f");
          break;
        case '\n':
          builder.append("\\n");
          break;
        case '\r':
          builder.append("\\r");
          break;
        case '\t':
          builder.append("\\t");
          break;
        case 0x0b:
          builder.append("\\v");
          break;
        case '\\':
          builder.append("\\\\");
          break;
        case '\'':
          builder.append("\\\'");
          break;
        case '"':
          builder.append("\\\"");
          break;
        default:
          if (b >= 0x20 && b <= 0x7e)
          {
            builder.append((char) b);
          }
          else
          {
            // A tab is escaped as \t above, while byte 0x00 falls through to here and becomes
            // \000.
            builder.append('\\');
            builder.append((char) ('0' + ((b >>> 6) & 3)));
            builder.append((char) ('0' + ((b >>> 3) & 7)));
            builder.append((char) ('0' + (b & 7)));
          }
          break;
      }
    }
    return builder.toString();
  }

  /**
   * Same escaping for y byte strings, read through y(index); used by appendMessageField.
   */
  public static String escapeBytesFromY(y input)
  {
    StringBuilder builder = new StringBuilder(input.size());
    for (int index = 0; index < input.size(); index++)
    {
      int b = input.y(index);
      switch (b)
      {
        case 0x07:
          builder.append("\\a");
          break;
        case '\b':
          builder.append("\\b");
          break;
        case '\f':
          builder.append("\\f");
          break;
        case '\n':
          builder.append("\\n");
          break;
        case '\r':
          builder.append("\\r");
          break;
        case '\t':
          builder.append("\\t");
          break;
        case 0x0b:
          builder.append("\\v");
          break;
        case '\\':
          builder.append("\\\\");
          break;
        case '\'':
          builder.append("\\\'");
          break;
        case '"':
          builder.append("\\\"");
          break;
        default:
          if (b >= 0x20 && b <= 0x7e)
          {
            builder.append((char) b);
          }
          else
          {
            builder.append('\\');
            builder.append((char) ('0' + ((b >>> 6) & 3)));
            builder.append((char) ('0' + ((b >>> 3) & 7)));
            builder.append((char) ('0' + (b & 7)));
          }
          break;
      }
    }
    return builder.toString();
  }

  /**
   * Makes the database file readable and writable by its owner only.
   */
  public static void restrictDatabasePermissions(c.c.a.a.j.a.u monitor, SQLiteDatabase db)
  {
    if (monitor == null)
    {
      throw new IllegalArgumentException("Monitor must not be null");
    }
    File file = new File(db.getPath());
    // Order matters: read and write permission are first cleared for everyone, then granted to the
    // owner alone, so the file ends readable and writable only by its owner. Each failed step is
    // reported through monitor.i and the method carries on.
    if (!file.setReadable(false, false))
    {
      monitor.i.d("Failed to turn off database read permission");
    }
    if (!file.setWritable(false, false))
    {
      monitor.i.d("Failed to turn off database write permission");
    }
    if (!file.setReadable(true, true))
    {
      monitor.i.d("Failed to turn on database read permission for owner");
    }
    if (!file.setWritable(true, true))
    {
      monitor.i.d("Failed to turn on database write permission for owner");
    }
  }

  /**
   * Creates the table when sqlite_master has no entry for it, then checks its columns: every name
   * in requiredColumnsCommaDelimited must exist, and columnsToAdd is read as pairs of a column
   * name and the SQL that adds it.
   */
  public static void verifyTableColumns(c.c.a.a.j.a.u monitor,
      SQLiteDatabase db,
      String table,
      String tableCreate,
      String requiredColumnsCommaDelimited,
      String[] columnsToAdd)
  {
    if (monitor == null)
    {
      throw new IllegalArgumentException("Monitor must not be null");
    }
    boolean tableExists = false;
    Cursor cursor = null;
    try
    {
      try
      {
        // A failed lookup is reported and treated as "table absent", so tableCreate is then
        // executed.
        cursor = db.query("SQLITE_MASTER", new String[] {
            "name"
        }, "name=?", new String[] {
            table
        }, null, null, null);
        tableExists = cursor.moveToFirst();
      }
      catch (SQLiteException e)
      {
        monitor.i.b("Error querying for table", table, e);
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    if (!tableExists)
    {
      // tableCreate runs only when no row was found, which includes the case where the lookup
      // itself threw.
      db.execSQL(tableCreate);
    }

    try
    {
      Set<String> missingColumns = getTableColumns(db, table);
      // Names are split on commas with no trimming, so "a, b" looks for a column called " b" with
      // a leading space.
      String[] columnArray = requiredColumnsCommaDelimited.split(",");
      for (String column : columnArray)
      {
        // remove both tests presence and marks the column as accounted for; whatever is left in
        // the set afterwards counts as extra.
        if (!missingColumns.remove(column))
        {
          StringBuilder error = new StringBuilder(
              table.length() + 35 + String.valueOf(column)
                                          .length());
          error.append("Table ").append(table).append(" is missing required column: ").append(column);
          throw new SQLiteException(error.toString());
        }
      }

      if (columnsToAdd != null)
      {
        // Add missing columns
        for (int index = 0; index < columnsToAdd.length; index = index + 2)
        {
          // columnsToAdd must have even length: the SQL at index + 1 is read whenever the name at
          // index is absent, so {"c", "ALTER TABLE t ADD COLUMN c"} runs the statement only when c
          // is missing.
          String column = columnsToAdd[index];
          if (!missingColumns.remove(column))
          {
            String query = columnsToAdd[index + 1];
            db.execSQL(query);
          }
        }
      }

      // Columns left over are neither required nor listed for adding; they are only reported, not
      // removed.
      if (!missingColumns.isEmpty())
      {
        monitor.i.b("Table has extra columns. table, columns", table, TextUtils.join(", ", missingColumns));
      }

    }
    catch (SQLiteException e)
    {
      // Any SQLite failure while checking or adding columns is reported and rethrown to the
      // caller.
      monitor.f.a(
          "Failed to verify columns on table that was just created", table);
      throw e;
    }
  }

  public static Set<String> getTableColumns(SQLiteDatabase db, String table)
  {
    Set<String> columns = new HashSet<>();
    // LIMIT 0 returns no rows but the cursor still carries the column names. The table name is
    // concatenated into the SQL, so it must be a plain identifier.
    Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
    try
    {
      Collections.addAll(columns, c.getColumnNames());
    }
    finally
    {
      c.close();
    }
    return columns;
  }

  public static int dpToPx(float dp, Context context)
  {
    // applyDimension multiplies by the display density and the cast truncates: 10 dp at density
    // 1.5 gives 15, and 3 dp at 1.5 gives 4 (4.5 truncated).
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        context.getResources()
               .getDisplayMetrics());
  }

  /**
   * Copies the file located at {@param fromFile} to the path {@param toFile}.
   */
  public static boolean copyFile(File fromFile, File toFile)
  {
    // The streams are also closed when the copy fails.
    try (FileInputStream inputStream = new FileInputStream(fromFile);
         FileOutputStream outputStream = new FileOutputStream(toFile))
    {
      // Copies in 4096-byte chunks until read returns -1; an existing toFile is overwritten
      // because FileOutputStream truncates it on opening.
      byte[] buffer = new byte[4096];
      int read;
      while ((read = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, read);
      }
      inputStream.close();
      outputStream.close();
      return true;
    }
    catch (Exception e)
    {
      TbLog.logError("Could not copy file " + fromFile + " to file " + toFile + ". (" + e.getMessage() + ")");
      TbLog.logException(e);
      // Any failure, including a missing source, is logged and reported as false; bytes already
      // written to toFile stay there.
      return false;
    }
  }

  /**
   * Sets the focus mode on the first {@link Camera} field of the camera source, if supported.
   */
  public static boolean setCameraFocusMode(CameraSource cameraSource, String mode)
  {
    // Scans the fields declared on the CameraSource class itself and uses the first one of type Camera.
    // Returns false when that field is still null, when mode is not supported, or when reflection
    // fails.
    Field[] fields = CameraSource.class.getDeclaredFields();
    for (Field field : fields)
    {
      if (field.getType() == Camera.class)
      {
        // setAccessible lets a non-public field be read; the camera object is taken from the given
        // cameraSource instance.
        field.setAccessible(true);
        try
        {
          Camera camera = (Camera) field.get(cameraSource);
          if (camera != null)
          {
            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedModes = parameters.getSupportedFocusModes();
            // setParameters is only called with a mode the camera lists, so an unsupported mode
            // leaves the camera untouched and returns false.
            if (!supportedModes.contains(mode))
            {
              return false;
            }
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
            return true;
          }
          return false;
        }
        catch (IllegalAccessException ex)
        {
          TbLog.logException(ex);
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Tests if the given URL matches one of the whitelisted URL patterns.
   *
   * @param url url to be tested
   * @return the result for the tested URL
   */
  public static boolean isUrlWhitelisted(String url)
  {
    int configValue = AppConfig.configValue;

    for (String rgx : UrlWhitelist.patterns())
    {
      // Each pattern is compiled on every call and matches() needs the whole URL to fit, so a
      // pattern without a trailing wildcard rejects a URL that has extra path text.
      Pattern pattern = Pattern.compile(rgx, Pattern.CASE_INSENSITIVE);
      TbLog.logVerbose("pattern=" + pattern);
      if (pattern.matcher(url).matches())
      {
        TbLog.logDebug("URL matches whitelist entry " + rgx);
        return true;
      }
    }

    TbLog.logInfo("URL not in whitelist");
    return false;
  }

  public static Uri buildPhenotypeUri(String content)
  {
    // The content is URI-encoded first, so slashes in it become %2F and stay one path segment;
    // empty content yields the base URI on its own.
    String content2 = String.valueOf(Uri.encode(content));
    if (content2.length() != 0)
    {
      content2 = "content://com.google.android.gms.phenotype/".concat(content2);
    }
    else
    {
      content2 = new String("content://com.google.android.gms.phenotype/");
    }
    return Uri.parse(content2);
  }

  /**
   * Linear search over parallel arrays: returns the value at the first index whose key equals key,
   * with null matching null. Only the first min(keys.length, values.length) pairs are looked at,
   * so with three keys and two values the third key never matches.
   */
  public static String lookupPairValue(String key,
      String[] keys,
      String[] values)
  {
    int count = Math.min(keys.length, values.length);
    for (int index = 0; index < count; index++)
    {
      String candidate = keys[index];
      if (key == null && candidate == null || key != null && key.equals(candidate))
      {
        return values[index];
      }
    }
    return null;
  }

  /**
   * Writes one field in text form: lists and maps are flattened into repeated entries under the
   * same name, scalars become a line "name: value" indented by indent spaces, and nested messages
   * or map entries become "name {" blocks with their children two spaces deeper.
   */
  public static final void appendMessageField(StringBuilder stringBuilder,
      int indent,
      String name,
      Object value)
  {
    if (value instanceof List<?>)
    {
      // Each list element goes through this method again with the same name and indent, so a list
      // of three ints prints three "name: n" lines and an empty list prints nothing.
      Iterator it = ((List<Object>) value).iterator();
      while (it.hasNext())
      {
        appendMessageField(stringBuilder, indent, name, it.next());
      }
    }
    else
    {
      if (value instanceof Map<?, ?>)
      {
        // Map entries are passed on one by one and land in the Map.Entry branch below, which
        // prints each as a key/value block.
        Iterator<Map.Entry<Object, Object>> it = ((Map<Object, Object>) value).entrySet()
                                                                              .iterator();
        while (it.hasNext())
        {
          appendMessageField(stringBuilder, indent, name, it.next());
        }
      }
      else
      {
        // Every field starts on a new line, so the output begins with a newline rather than ending
        // with one.
        stringBuilder.append('\n');
        for (int count = 0; count < indent; count++)
        {
          stringBuilder.append(' ');
        }
        stringBuilder.append(name);
        if (value instanceof String)
        {
          stringBuilder.append(": \"");
          y empty = y.c_4;
          // Strings are encoded with a1.a and escaped like byte strings, so any byte outside
          // printable ASCII appears as an octal escape.
          stringBuilder.append(escapeBytesFromY(new c0(((String) value).getBytes(a1.a))));
          stringBuilder.append('"');
        }
        else
        {
          if (value instanceof y)
          {
            stringBuilder.append(": \"");
            stringBuilder.append(escapeBytesFromY((y) value));
            stringBuilder.append('"');
          }
          else
          {
            if (value instanceof y0)
            {
              stringBuilder.append(" {");
              // Nested messages recurse into dumpMessage two spaces deeper; the closing brace is
              // then aligned with the field name.
              dumpMessage((y0) value, stringBuilder, indent + 2);
              stringBuilder.append("\n");
              for (int count = 0; count < indent; count++)
              {
                stringBuilder.append(' ');
              }
              stringBuilder.append("}");
            }
            else
            {
              if (value instanceof Map.Entry)
              {
                stringBuilder.append(" {");
                Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) value;
                // Map entries print as a block with "key" and "value" children, so an entry from 1
                // to true becomes "name {", "key: 1", "value: true" and "}" on separate lines.
                appendMessageField(stringBuilder, indent + 2, "key", entry.getKey());
                appendMessageField(stringBuilder, indent + 2, "value", entry.getValue());
                stringBuilder.append("\n");
                for (int count = 0; count < indent; count++)
                {
                  stringBuilder.append(' ');
                }
                stringBuilder.append("}");
              }
              else
              {
                stringBuilder.append(": ");
                // Numbers, booleans and enums print through toString; a null value reaching here
                // throws NullPointerException.
                stringBuilder.append(value.toString());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Same layout as appendMessageField for the o4 family: strings are encoded with j3.a and escaped
   * by escapeBytes, byte strings are c2, and nested g3 messages recurse into dumpLiteMessage.
   */
  public static final void appendLiteField(StringBuilder stringBuilder,
      int indent,
      String name,
      Object value)
  {
    if (value instanceof List<?>)
    {
      Iterator it = ((List<Object>) value).iterator();
      while (it.hasNext())
      {
        appendLiteField(stringBuilder, indent, name, it.next());
      }
    }
    else
    {
      if (value instanceof Map<?, ?>)
      {
        Iterator<Map.Entry<Object, Object>> it = ((Map<Object, Object>) value).entrySet()
                                                                              .iterator();
        while (it.hasNext())
        {
          appendLiteField(stringBuilder, indent, name, it.next());
        }
      }
      else
      {
        stringBuilder.append('\n');
        for (int count = 0; count < indent; count++)
        {
          stringBuilder.append(' ');
        }
        stringBuilder.append(name);
        if (value instanceof String)
        {
          stringBuilder.append(": \"");
          c2 empty = c2.c_4;
          stringBuilder.append(escapeBytes(new g2(((String) value).getBytes(j3.a))));
          stringBuilder.append('"');
        }
        else
        {
          if (value instanceof c2)
          {
            stringBuilder.append(": \"");
            stringBuilder.append(escapeBytes((c2) value));
            stringBuilder.append('"');
          }
          else
          {
            if (value instanceof g3)
            {
              stringBuilder.append(" {");
              dumpLiteMessage((g3) value, stringBuilder, indent + 2);
              stringBuilder.append("\n");
              for (int count = 0; count < indent; count++)
              {
                stringBuilder.append(' ');
              }
              stringBuilder.append("}");
            }
            else
            {
              if (value instanceof Map.Entry)
              {
                stringBuilder.append(" {");
                Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) value;
                appendLiteField(stringBuilder, indent + 2, "key", entry.getKey());
                appendLiteField(stringBuilder, indent + 2, "value", entry.getValue());
                stringBuilder.append("\n");
                for (int count = 0; count < indent; count++)
                {
                  stringBuilder.append(' ');
                }
                stringBuilder.append("}");
              }
              else
              {
                stringBuilder.append(": ");
                // Scalars print through toString, so a Float 1.5 appears as "name: 1.5".
                stringBuilder.append(value.toString());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Same layout for the v2 family: strings are encoded with r1.a and escaped by escapeBytesFromJ,
   * and nested o1 messages recurse into dumpMicroMessage.
   */
  public static final void appendMicroField(StringBuilder stringBuilder,
      int indent,
      String name,
      Object value)
  {
    if (value instanceof List<?>)
    {
      Iterator it = ((List<Object>) value).iterator();
      while (it.hasNext())
      {
        appendMicroField(stringBuilder, indent, name, it.next());
      }
    }
    else
    {
      if (value instanceof Map<?, ?>)
      {
        Iterator<Map.Entry<Object, Object>> it = ((Map<Object, Object>) value).entrySet()
                                                                              .iterator();
        while (it.hasNext())
        {
          appendMicroField(stringBuilder, indent, name, it.next());
        }
      }
      else
      {
        stringBuilder.append('\n');
        for (int count = 0; count < indent; count++)
        {
          stringBuilder.append(' ');
        }
        stringBuilder.append(name);
        if (value instanceof String)
        {
          stringBuilder.append(": \"");
          j0 empty = j0.c_4;
          stringBuilder.append(escapeBytesFromJ(new n0(((String) value).getBytes(r1.a))));
          stringBuilder.append('"');
        }
        else
        {
          if (value instanceof j0)
          {
            stringBuilder.append(": \"");
            stringBuilder.append(escapeBytesFromJ((j0) value));
            stringBuilder.append('"');
          }
          else
          {
            if (value instanceof o1)
            {
              stringBuilder.append(" {");
              dumpMicroMessage((o1) value, stringBuilder, indent + 2);
              stringBuilder.append("\n");
              for (int count = 0; count < indent; count++)
              {
                stringBuilder.append(' ');
              }
              stringBuilder.append("}");
            }
            else
            {
              if (value instanceof Map.Entry)
              {
                stringBuilder.append(" {");
                Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) value;
                // Map entries nest two spaces deeper under "key" and "value"; with indent 2 the
                // children start after four spaces.
                appendMicroField(stringBuilder, indent + 2, "key", entry.getKey());
                appendMicroField(stringBuilder, indent + 2, "value", entry.getValue());
                stringBuilder.append("\n");
                for (int count = 0; count < indent; count++)
                {
                  stringBuilder.append(' ');
                }
                stringBuilder.append("}");
              }
              else
              {
                stringBuilder.append(": ");
                stringBuilder.append(value.toString());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns a single space for an empty amount and the amount unchanged otherwise; a null amount
   * throws NullPointerException from isEmpty.
   */
  public static String blankToSpace(String amount)
  {
    try
    {
      return amount.isEmpty() ? " " : amount;
    }
    catch (NumberFormatException e)
    {
      TbLog.logError("Could not parse amount '" + amount + "'.");
      return amount;
    }
  }

  public static String checkNotEmpty(String value)
  {
    // TextUtils.isEmpty treats null and "" alike, so both are rejected, while whitespace-only text
    // such as " " passes.
    if (TextUtils.isEmpty(value))
    {
      throw new IllegalArgumentException("Given String is empty or null");
    }
    return value;
  }

  /**
   * Reformats a plain decimal string such as "-1234567.5" with the default locale's grouping and
   * decimal separators and always two fraction digits: in an English locale that gives
   * "-1,234,567.50". Input with more than one dot is returned unchanged.
   */
  public static String formatAmount(String amount)
  {
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    char decimalSeparator = symbols.getDecimalSeparator();
    char groupingSeparator = symbols.getGroupingSeparator();

    // split input string into integral and fractional part
    String[] split = amount.split("\\.");
    // split drops trailing empty strings, so "" gives one empty part, and only input made of dots,
    // such as ".", gives zero parts and reaches this branch.
    if (split.length == 0)
    {
      TbLog.logWarning("input amount is empty");
      return "0" + decimalSeparator + "00";
    }
    else if (split.length > 2)
    {
      TbLog.logWarning("input amount contains multiple decimal points:" + amount);
      return amount;
    }

    StringBuilder stringBuilder = new StringBuilder();

    String integralPart = split[0];
    // A leading dot as in ".5" leaves an empty integral part, printed as "0", so ".5" becomes
    // "0.50" in an English locale.
    if (integralPart.isEmpty())
    {
      integralPart = "0";
    }

    // append integral part to string builder with grouping separator
    for (int index = 0; index < integralPart.length(); index++)
    {
      char character = integralPart.charAt(index);
      stringBuilder.append(character);

      // charsLeft counts the characters still to come; a separator follows whenever a non-zero
      // multiple of three remain. The '-' test keeps "-123" from becoming "-,123".
      int charsLeft = integralPart.length() - 1 - index;
      if ((charsLeft % 3) == 0 && charsLeft != 0 && !(character == '-'))
      {
        stringBuilder.append(groupingSeparator);
      }
    }

    // append decimal separator
    stringBuilder.append(decimalSeparator);

    // check if fractional part is available
    if (split.length == 2)
    {
      String fractionalPart = split[1];

      if (fractionalPart.isEmpty())
      {
        stringBuilder.append("00");
      }
      else
      {
        if (fractionalPart.length() == 2)
        {
          stringBuilder.append(fractionalPart);
        }
        else if (fractionalPart.length() == 1)
        {
          stringBuilder.append(fractionalPart).append("0");
        }
        else
        {
          TbLog.logWarning("input amount contains more than two digits after decimal point: " + amount);
          // Extra fraction digits are cut, not rounded: "1.239" becomes "1.23" after the warning.
          stringBuilder.append(fractionalPart.substring(0, 2));
        }

      }

    }
    else
    {
      // append empty fractional part
      stringBuilder.append("00");
    }

    // return string representation
    return stringBuilder.toString();
  }

  public static boolean isNegativeAmount(String amount)
  {
    // Only a leading minus sign counts: "" is not negative, and neither is " -5" with a leading
    // space.
    return !amount.isEmpty() && (amount.charAt(0) == '-');
  }

  public static String formatAmountWithCurrency(String amount, String currencyCode)
  {
    try
    {
      // The currency code follows after one space, so "12.5" with "EUR" gives "12.50 EUR" in an
      // English locale, while an empty code leaves just the amount.
      String result = formatAmount(amount);
      if (currencyCode.isEmpty())
      {
        return result;
      }
      return result + " " + currencyCode;
    }
    catch (NumberFormatException e)
    {
      TbLog.logError("Could not parse amount '" + amount + "'.");
      return amount;
    }
  }

  public static String formatDate(long unixTimeStamp)
  {
    // The argument is in seconds and is scaled to milliseconds, so 60 means one minute after the
    // epoch; the text uses the default locale, date style and time zone.
    Date date = new Date(unixTimeStamp * 1000);
    return DateFormat.getDateInstance()
                     .format(date);
  }

  public static <TResult> Task<TResult> createCompletedTask(TResult result)
  {
    c.c.a.a.m.y<TResult> tcs = new c.c.a.a.m.y<>();
    tcs.n(result);
    return tcs;
  }

  public static int readInt32Micro(byte[] buf, int offset)
  {
    // Little-endian: the byte at offset is least significant, so bytes 01 02 00 00 read as 513.
    // Each byte is masked to 0..255 first so negative bytes do not sign-extend into higher bits.
    return (buf[offset + 0] & 0xff) <<  0 |
           (buf[offset + 1] & 0xff) <<  8 |
           (buf[offset + 2] & 0xff) << 16 |
           (buf[offset + 3] & 0xff) << 24;
  }

  public static int readInt32LEAlt(byte[] input, int offset)
  {
    // Same little-endian decode as readInt32Micro; bytes FF FF FF FF give -1 because the top byte
    // lands in the sign bit.
    return input[offset] & 0xFF | ((input[offset + 1] & 0xFF) << 8) | ((input[offset + 2] & 0xFF) << 16) | ((input[offset + 3] & 0xFF) << 24);
  }

  public static boolean isAsciiByteLite(byte b)
  {
    // A signed byte is non-negative exactly when its top bit is clear, that is for values 0 to
    // 127.
    return b >= 0;
  }

  public static boolean isAsciiByte(byte b)
  {
    // Same top-bit test as isAsciiByteLite.
    return b >= 0;
  }

  public static boolean isMalformedUtf8(byte b)
  {
    // Signed bytes -128 to -65 are 0x80 to 0xBF, the UTF-8 continuation range; any greater value
    // is not a continuation byte, and the decoders reject it where one is needed.
    return b > -65;
  }

  public static boolean isMalformedUtf8Lite(byte b)
  {
    // Same continuation test for the Lite decoders: -65 (0xBF) passes as a continuation, -64
    // (0xC0) is rejected.
    return b > -65;
  }

  public static int readInt32LE(byte[] data, int index)
  {
    // Used by hashBytes for 4 to 7 byte inputs, where the caller masks the result with 0xffffffffL
    // to treat it as unsigned.
    return (data[index + 0] & 0xFF) <<  0 |
           (data[index + 1] & 0xFF) <<  8 |
           (data[index + 2] & 0xFF) << 16 |
           (data[index + 3] & 0xFF) << 24;
  }

  public static long readInt64LE(byte[] data, int index)
  {
    // 64-bit little-endian read; masking with 0xFFL widens each byte without sign extension, so
    // eight FF bytes give -1.
    return (data[index + 0] & 0xFFL) <<  0 |
           (data[index + 1] & 0xFFL) <<  8 |
           (data[index + 2] & 0xFFL) << 16 |
           (data[index + 3] & 0xFFL) << 24 |
           (data[index + 4] & 0xFFL) << 32 |
           (data[index + 5] & 0xFFL) << 40 |
           (data[index + 6] & 0xFFL) << 48 |
           (data[index + 7] & 0xFFL) << 56;
  }

  public static long readInt64LEChecked(byte[] data, int index)
  {
    // ByteBuffer.wrap checks that eight bytes exist from index and throws
    // IndexOutOfBoundsException otherwise; the buffer's default big-endian order is switched
    // before reading.
    ByteBuffer buffer = ByteBuffer.wrap(data, index, 8);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    return buffer.getLong();
  }

  public static long readInt64LEAlt(byte[] input, int offset)
  {
    // Same result as readInt64LE, built from eight masked parts; used by parseUnknownFieldLite for
    // fixed 64-bit fields.
    long l0 = input[offset] & 0xFFL;
    long l1 = input[offset + 1] & 0xFFL;
    long l2 = input[offset + 2] & 0xFFL;
    long l3 = input[offset + 3] & 0xFFL;
    long l4 = input[offset + 4] & 0xFFL;
    long l5 = input[offset + 5] & 0xFFL;
    long l6 = input[offset + 6] & 0xFFL;
    long l7 = input[offset + 7] & 0xFFL;
    return l0 | (l1 << 8) | (l2 << 16) | (l3 << 24) | (l4 << 32) | (l5 << 40) | (l6 << 48) | (l7 << 56);
  }

  /**
   * Combines two 64-bit values with the multiplier n3: xor and multiply, fold the high bits down
   * with a 47-bit shift while mixing n2 in again, then fold and multiply once more. Multiplication
   * wraps silently on overflow and the result depends on that wrapping.
   */
  public static long hashMix(long n, long n2, long n3)
  {
    long n4 = (n ^ n2) * n3;
    long n5 = (n4 ^ n4 >>> 47 ^ n2) * n3;
    return (n5 ^ n5 >>> 47) * n3;
  }

  /**
   * Computes a 64-bit hash of the whole array, choosing a path by length: up to 16 bytes, 17 to
   * 32, 33 to 64, and longer inputs processed in 64-byte blocks. Each path reads windows from the
   * start and from the end of the array.
   */
  public static long hashBytes(byte[] buf)
  {
    int len = buf.length;

    if (len < 0 || len > buf.length)
    {
      throw new IndexOutOfBoundsException(StringConcat.concatInt(67, "Out of bound index with offput: 0 and length: ",
          len));
    }
    if (len <= 32)
    {
      if (len <= 16)
      {
        // 8 to 16 bytes: the first and the last eight bytes are read, overlapping when len is
        // under 16; for len 8 both reads see the same word.
        if (len >= 8)
        {
          long mul = (len << 1) + -7286425919675154353L;
          long a = readInt64LEChecked(buf, 0) + -7286425919675154353L;
          long b = readInt64LEChecked(buf, len - 8);
          return hashMix(Long.rotateRight(b, 37) * mul + a, (Long.rotateRight(a, 25) + b) * mul, mul);
        }
        if (len >= 4)
        {
          // 4 to 7 bytes: the first and last 32-bit words are read as unsigned via the 0xffffffffL
          // mask and combined with len.
          return hashMix(len + ((readInt32LE(buf, 0) & 0xffffffffL) << 3), readInt32LE(buf, len - 4) & 0xffffffffL,
              (len << 1) + -7286425919675154353L);
        }
        if (len > 0)
        {
          // 1 to 3 bytes: the first, middle and last byte are combined; for len 1 all three are
          // the same byte.
          long mixed = ((buf[0] & 0xff) + ((buf[len >> 1] & 0xff) << 8)) * -7286425919675154353L
              ^ (len + ((buf[len - 1] & 0xff) << 2)) * -4348849565147123417L;
          return (mixed ^ mixed >>> 47) * -7286425919675154353L;
        }
        // An empty array hashes to this fixed constant.
        return -7286425919675154353L;
      }
      // 17 to 32 bytes: four 8-byte words are read, two from the front at 0 and 8 and two from the
      // back at len - 16 and len - 8.
      long mul = (len << 1) + -7286425919675154353L;
      long a = readInt64LEChecked(buf, 0) * -5435081209227447693L;
      long b = readInt64LEChecked(buf, 8);
      long c = readInt64LEChecked(buf, len - 8) * mul;
      long d = readInt64LEChecked(buf, len - 16) * -7286425919675154353L;
      long rotated = Long.rotateRight(a + b, 43);
      return hashMix(d + (Long.rotateRight(c, 30) + rotated),
          Long.rotateRight(b + -7286425919675154353L, 18) + a + c, mul);
    }
    if (len <= 64)
    {
      // 33 to 64 bytes: the same mix as for 17 to 32 is computed first and fed into a second round
      // over the words at 16, 24, len - 32 and len - 24.
      long mul = (len << 1) + -7286425919675154353L;
      long a = readInt64LEChecked(buf, 0) * -7286425919675154353L;
      long b = readInt64LEChecked(buf, 8);
      long c = readInt64LEChecked(buf, len - 8) * mul;
      long d = readInt64LEChecked(buf, len - 16) * -7286425919675154353L;
      long rotated = Long.rotateRight(a + b, 43);
      long firstHalf = Long.rotateRight(c, 30) + rotated + d;
      long secondHalf = hashMix(firstHalf, Long.rotateRight(b + -7286425919675154353L, 18) + a + c, mul);
      long e = readInt64LEChecked(buf, 16) * mul;
      long g = readInt64LEChecked(buf, 24);
      long k = (readInt64LEChecked(buf, len - 32) + firstHalf) * mul;
      long m = (readInt64LEChecked(buf, len - 24) + secondHalf) * mul;
      long rotated2 = Long.rotateRight(e + g, 43);
      return hashMix(Long.rotateRight(k, 30) + rotated2 + m, Long.rotateRight(g + a, 18) + e + k, mul);
    }
    long yState = 2480279821605975764L;
    long zState = 1390051526045402406L;
    long[] first = new long[2];
    long[] second = new long[2];
    // Over 64 bytes: len is decremented so that blockEnd marks the end of the blocks the loop
    // handles and last points at the final 64 bytes. For 100 bytes, blockEnd is 64, tail 35 and
    // last 36, so one block at 0 runs in the loop and the final block covers bytes 36 to 99.
    long x = readInt64LEChecked(buf, 0) + 95310865018149119L;
    len--;
    int blockEnd = (len / 64 << 6) + 0;
    int tail = len & 0x3f;
    int last = blockEnd + tail - 63;
    int position = 0;
    // process the input in 64-byte blocks
    while (true)
    {
      // Each pass mixes one 64-byte block at position into the running state x, yState and zState
      // and the two word pairs first and second, which hashMixBlock updates in place.
      long sum = x + yState + first[0];
      long rotatedX = Long.rotateRight(readInt64LEChecked(buf, position + 8) + sum, 37) * -5435081209227447693L;
      long sumY = yState + first[1];
      long rotatedY = Long.rotateRight(readInt64LEChecked(buf, position + 48) + sumY, 42) * -5435081209227447693L;
      long mixed = rotatedX ^ second[1];
      long firstLow = first[0];
      yState = readInt64LEChecked(buf, position + 40) + firstLow + rotatedY;
      x = Long.rotateRight(zState + second[0], 33) * -5435081209227447693L;
      hashMixBlock(buf, position, first[1] * -5435081209227447693L, mixed + second[0], first);
      hashMixBlock(buf, position + 32, second[1] + x, readInt64LEChecked(buf, position + 16) + yState, second);
      position += 64;
      // The loop always runs at least once, since blockEnd is at least 64 for inputs over 64
      // bytes; the exit test comes only after a block was consumed.
      if (position == blockEnd)
      {
        // Finalisation uses a multiplier derived from the low byte of the last mixed value, adds
        // tail into the state, mixes the final overlapping block at last, and folds everything
        // through hashMix.
        long mul = ((mixed & 0xffL) << 1) + -5435081209227447693L;
        second[0] += (long) tail;
        first[0] += second[0];
        second[0] += first[0];
        long sumLast = x + yState + first[0];
        long rotatedLastX = Long.rotateRight(readInt64LEChecked(buf, last + 8) + sumLast, 37) * mul;
        long sumLastY = yState + first[1];
        long rotatedLastY = Long.rotateRight(readInt64LEChecked(buf, last + 48) + sumLastY, 42) * mul;
        long mixedLast = rotatedLastX ^ second[1] * 9L;
        long firstLow9 = first[0] * 9L;
        long yLast = readInt64LEChecked(buf, last + 40) + firstLow9 + rotatedLastY;
        long xLast = Long.rotateRight(mixed + second[0], 33) * mul;
        hashMixBlock(buf, last, first[1] * mul, mixedLast + second[0], first);
        hashMixBlock(buf, last + 32, second[1] + xLast, readInt64LEChecked(buf, last + 16) + yLast, second);
        return hashMix((yLast >>> 47 ^ yLast) * -4348849565147123417L + hashMix(first[0], second[0], mul) + mixedLast,
            hashMix(first[1], second[1], mul) + xLast, mul);
      }
      // zState carries this block's mixed value into the next pass, where it feeds x.
      zState = mixed;
    }
  }

  public static String readSaltPreference(Context context)
  {
    // Reads from a private preferences file; a missing entry is logged and yields null, while a
    // stored value comes back with surrounding whitespace trimmed.
    SharedPreferences prefs = context.getSharedPreferences("saltPreferencesName", Activity.MODE_PRIVATE);
    String salt = prefs.getString("saltPreferencesKey", null);
    if (salt == null)
    {
      TbLog.logError("no salt existing");
      return null;
    }
    return salt.trim();
  }

  /**
   * Navigates from within the navigation drawer menu to the view associated with the menu item.
   * Starts corresponding activity and finishes current activity.
   *
   * @param resId resource ID of the selected menu item
   */
  public static void navigateToItem(int resId, Activity activity)
  {
    Intent intent;
    // Each drawer item maps to one activity, some with an extra choosing the list mode or payment
    // mode. Every handled item except nav_more also finishes the current activity; nav_more keeps
    // it, and unknown IDs only log.
    switch (resId)
    {
      case R.id.nav_card_reader:
        intent = new Intent(activity, PhysicalPaymentActivity.class);
        intent.putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.CARD_READER);
        break;
      case R.id.nav_dashboard:
        intent = new Intent(activity, DashboardActivity.class);
        break;
      case R.id.nav_list_account:
        intent = new Intent(activity, AccountListListActivity.class);
        break;
      case R.id.nav_list_send:
        intent = new Intent(activity, PaymentListActivity.class);
        intent.putExtra("paymentListMode", PaymentListActivity.ListMode.SEND);
        break;
      case R.id.nav_list_sign:
        intent = new Intent(activity, PaymentListActivity.class);
        intent.putExtra("paymentListMode", PaymentListActivity.ListMode.SIGN);
        break;
      case R.id.nav_list_transmitted:
        intent = new Intent(activity, PaymentListActivity.class);
        intent.putExtra("paymentListMode", PaymentListActivity.ListMode.TRANSMITTED);
        break;
      case R.id.nav_list_veu:
        intent = new Intent(activity, BankParameterListActivity.class);
        break;
      case R.id.nav_more:
        intent = new Intent(activity, MoreMenuActivity.class);
        activity.startActivity(intent);
        return;
      default:
        TbLog.logError("Unhandled navigation item ID: " + resId);
        return;
    }
    activity.startActivity(intent);
    // finish comes after startActivity, so the current drawer screen closes once the new one is
    // launched.
    activity.finish();
  }

  /**
   * Reads a length-prefixed string at offset: the varint length goes into holder.a, the decoded
   * text into holder.c, and the offset just past the string is returned.
   */
  public static int readStringField(byte[] data, int offset, z1 holder)
      throws o3
  {
    int position = readVarint32Lite(data, offset, holder);
    int length = holder.a;
    // A negative length, which arises when the varint sets the sign bit, is rejected before any
    // bytes are decoded.
    if (length < 0)
    {
      throw o3.b();
    }
    if (length == 0)
    {
      holder.c = "";
      return position;
    }
    // The text is produced by y5.a.e from the start position and length; the returned offset skips
    // exactly length bytes.
    holder.c = y5.a.e(data, position, length);
    return position + length;
  }

  /**
   * Reads four little-endian words at offset, +8, +16 and +24, folds them with the two seeds, and
   * writes the new pair into result[0] and result[1]; result is the caller's first or second
   * array, updated in place.
   */
  public static void hashMixBlock(byte[] data, int offset, long seedA,
      long seedB, long[] result)
  {
    long w = readInt64LEChecked(data, offset);
    long x = readInt64LEChecked(data, offset + 8);
    long yValue = readInt64LEChecked(data, offset + 16);
    long z = readInt64LEChecked(data, offset + 24);
    long a = seedA + w;
    long rotated = Long.rotateRight(seedB + a + z, 21);
    long b = x + a + yValue;
    long c = Long.rotateRight(b, 44) + rotated;
    result[0] = b + z;
    result[1] = c + a;
  }

  public static void checkParcelSize(Parcel parcel,
      int size,
      int expectedSize)
  {
    // On a mismatch the ParseException names both sizes, the actual one also in hex, e.g.
    // "Expected size 4 got 8 (0x8)".
    if (size == expectedSize)
    {
      return;
    }
    String sizeStr = Integer.toHexString(size);
    StringBuilder localStringBuilder = new StringBuilder(
        String.valueOf(sizeStr).length() + 46);
    localStringBuilder.append("Expected size ");
    localStringBuilder.append(expectedSize);
    localStringBuilder.append(" got ");
    localStringBuilder.append(size);
    localStringBuilder.append(" (0x");
    localStringBuilder.append(sizeStr);
    localStringBuilder.append(")");
    throw new SafeParcelReader.ParseException(localStringBuilder.toString(), parcel);
  }

  public static void enforceSize(Parcel parcel,
      int header,
      int expectedSize)
  {
    // readSizeHeader may consume an extra int from the parcel, so this has to run before the field
    // value is read; a header declaring exactly expectedSize passes.
    int sizeHeader = readSizeHeader(parcel, header);
    if (sizeHeader == expectedSize)
    {
      return;
    }
    String sizeStr = Integer.toHexString(sizeHeader);
    StringBuilder localStringBuilder = new StringBuilder(
        String.valueOf(sizeStr).length() + 46);
    localStringBuilder.append("Expected size ");
    localStringBuilder.append(expectedSize);
    localStringBuilder.append(" got ");
    localStringBuilder.append(sizeHeader);
    localStringBuilder.append(" (0x");
    localStringBuilder.append(sizeStr);
    localStringBuilder.append(")");
    throw new SafeParcelReader.ParseException(localStringBuilder.toString(), parcel);
  }

  /**
   * Starts reading an object: reads its header int, then its size, and returns the data position
   * where the object ends, so the caller can read fields up to there and then call ensureAtEnd.
   */
  public static int readHeaderEnd(Parcel parcel)
  {
    int header = parcel.readInt();
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    // The low 16 bits of the header must equal the object marker 20293; any other id means the
    // parcel is not at an object start.
    if ((0xFFFF & header) == 20293)
    {
      int end = size + start;
      // end >= start catches int overflow from a huge size, and end <= dataSize catches a size
      // running past the parcel; start 8 with size 100 in a 50-byte parcel fails here.
      if (end >= start && end <= parcel.dataSize())
      {
        return end;
      }
      StringBuilder localStringBuilder = new StringBuilder(
          54);
      localStringBuilder.append("Size read is invalid start=");
      localStringBuilder.append(start);
      localStringBuilder.append(" end=");
      localStringBuilder.append(end);
      throw new SafeParcelReader.ParseException(localStringBuilder.toString(), parcel);
    }
    String sizeStr = Integer.toHexString(header);
    StringBuilder localStringBuilder = new StringBuilder(
        "Expected object header. Got 0x".length() + String.valueOf(
            sizeStr).length());
    localStringBuilder.append("Expected object header. Got 0x");
    localStringBuilder.append(sizeStr);
    throw new SafeParcelReader.ParseException(localStringBuilder.toString(), parcel);
  }

  public static void ensureAtEnd(Parcel parcel, int end)
  {
    // Called after all fields of an object were read; any position other than end, before or past
    // it, means the fields consumed the wrong number of bytes.
    if (parcel.dataPosition() != end)
    {
      throw new SafeParcelReader.ParseException(StringConcat.concatInt(37, "Overread allowed size end=", end), parcel);
    }
  }

  public static int readIntField(Parcel parcel, int header)
  {
    // Fixed-size fields must declare exactly 4 bytes, so a size-0 header fails here rather than
    // being read as null.
    enforceSize(parcel, header, 4);
    return parcel.readInt();
  }

  public static long readLongField(Parcel parcel, int header)
  {
    // Longs must declare exactly 8 bytes in their header.
    enforceSize(parcel, header, 8);
    return parcel.readLong();
  }

  public static boolean readBoolean(Parcel parcel, int header)
  {
    // Booleans take a full 4-byte int, and any non-zero value reads as true, so 2 is true as well.
    enforceSize(parcel, header, 4);
    return parcel.readInt() != 0;
  }

  public static String readString(Parcel parcel,
      int header)
  {
    // Size 0 means the writer marked the field null, and nothing more is read. Otherwise the
    // position is set to start + size afterwards, so bytes beyond what readString consumed are
    // skipped.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    String str = parcel.readString();
    parcel.setDataPosition(start + size);
    return str;
  }

  public static String[] readStringArray(Parcel parcel,
      int header)
  {
    // Same pattern as readString: size 0 gives null, and the position jumps to start + size
    // afterwards whatever createStringArray consumed.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    String[] arrayOfString = parcel.createStringArray();
    parcel.setDataPosition(start + size);
    return arrayOfString;
  }

  public static int[] readIntArray(Parcel parcel, int header)
  {
    // Same size-0-means-null rule; an empty but non-null array still has a non-zero size because
    // Parcel.writeIntArray writes its length.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    int[] arrayOfInt = parcel.createIntArray();
    parcel.setDataPosition(start + size);
    return arrayOfInt;
  }

  public static byte[][] readByteArrays(Parcel parcel, int header)
  {
    // Layout is an int count followed by that many byte arrays, matching what writeByteArrays
    // writes.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    int count = parcel.readInt();
    byte[][] arrayOfByte = new byte[count][];
    for (int index = 0; index < count; index++)
    {
      arrayOfByte[index] = parcel.createByteArray();
    }
    // Jumping to start + size afterwards keeps the caller aligned with the next field header.
    parcel.setDataPosition(start + size);
    return arrayOfByte;
  }

  public static byte[] readByteArray(Parcel parcel, int header)
  {
    // Size 0 gives null; otherwise one byte array is read and the position realigned to start +
    // size.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    byte[] arrayOfByte = parcel.createByteArray();
    parcel.setDataPosition(start + size);
    return arrayOfByte;
  }

  public static Bundle readBundle(Parcel parcel, int header)
  {
    // Same null and realign rules as readString, applied to a Bundle.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    Bundle localBundle = parcel.readBundle();
    parcel.setDataPosition(start + size);
    return localBundle;
  }

  public static IBinder readStrongBinder(Parcel parcel,
      int header)
  {
    // Same null and realign rules, applied to a binder.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    IBinder localIBinder = parcel.readStrongBinder();
    parcel.setDataPosition(start + size);
    return localIBinder;
  }

  public static <T> T[] readTypedArray(Parcel parcel,
      int header,
      Parcelable.Creator<T> creator)
  {
    // The unchecked cast hands back the creator's array as T[]; size 0 still means null rather
    // than an empty array.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    Object[] array = parcel.createTypedArray(creator);
    parcel.setDataPosition(start + size);
    return (T[]) array;
  }

  public static <T extends Parcelable> T readParcelable(Parcel parcel,
      int header,
      Parcelable.Creator<T> creator)
  {
    // The creator reads from the current position, and afterwards the position is forced to start
    // + size, so a creator that reads less than was written does not shift later fields.
    int size = readSizeHeader(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0)
    {
      return null;
    }
    Parcelable parcelable = creator.createFromParcel(parcel);
    parcel.setDataPosition(start + size);
    return (T) parcelable;
  }

  public static void skipField(Parcel parcel, int header)
  {
    // Unknown field ids are skipped by their declared size; with an extended header the size int
    // is consumed first, then the payload is jumped over.
    int size = readSizeHeader(parcel, header);
    parcel.setDataPosition(parcel.dataPosition() + size);
  }

  /**
   * A header packs the field id into its low 16 bits and the size into its high 16; high bits all
   * ones mean the real size follows as a separate int. For header 0x00040003 this returns 4
   * without reading, for 0xFFFF0003 it reads the next int.
   */
  public static int readSizeHeader(Parcel parcel,
      int header)
  {
    if ((header & 0xFFFF0000) != -65536)
    {
      // The mask undoes sign extension from the arithmetic shift, so short-form sizes up to 65534
      // come back positive.
      return header >> 16 & 0xFFFF;
    }
    return parcel.readInt();
  }

  public static int writeHeaderStart(Parcel parcel,
      int fieldId)
  {
    // Writes an extended header with placeholder size 0 and returns the position just after it;
    // finishSizeHeader later patches the real size at that position minus 4.
    parcel.writeInt(fieldId | 0xFFFF0000);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  public static void finishSizeHeader(Parcel parcel,
      int start)
  {
    // The placeholder sits in the four bytes before start, so the payload length end - start is
    // written there and the position restored to end; for a payload from 16 to 40, 24 is written
    // at 12.
    int end = parcel.dataPosition();
    parcel.setDataPosition(start - 4);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }

  public static void writeBundleField(Parcel parcel,
      int fieldId,
      Bundle bundle,
      boolean writeNull)
  {
    // A null bundle writes a header with size 0 only when writeNull is set, which the readers turn
    // back into null; otherwise the field is left out entirely.
    if (bundle == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // start must be kept and passed to finishSizeHeader after the payload, or the size stays 0 and
    // readers take the field for null.
    int start = writeHeaderStart(parcel, fieldId);
    parcel.writeBundle(bundle);
    finishSizeHeader(parcel, start);
  }

  public static void writeByteArrays(Parcel parcel,
      int fieldId,
      byte[][] arrays,
      boolean writeNull)
  {
    if (arrays == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // Writes the count followed by each array, the layout readByteArrays expects.
    int start = writeHeaderStart(parcel, fieldId);
    int count = arrays.length;
    parcel.writeInt(count);
    for (int index = 0; index < count; index++) {
      parcel.writeByteArray(arrays[index]);
    }
    finishSizeHeader(parcel, start);
  }

  public static void writeIntArrayField(Parcel parcel,
      int fieldId,
      int[] values,
      boolean writeNull)
  {
    if (values == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // Same wrap as the other field writers: extended header, payload, then the size patched in.
    int start = writeHeaderStart(parcel, fieldId);
    parcel.writeIntArray(values);
    finishSizeHeader(parcel, start);
  }

  public static void writeBinderField(Parcel parcel,
      int fieldId,
      IBinder binder,
      boolean writeNull)
  {
    if (binder == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // Same wrap around Parcel.writeStrongBinder.
    int start = writeHeaderStart(parcel, fieldId);
    parcel.writeStrongBinder(binder);
    finishSizeHeader(parcel, start);
  }

  public static void writeParcelableField(Parcel parcel,
      int fieldId,
      Parcelable parcelable,
      int flags,
      boolean writeNull)
  {
    if (parcelable == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // The parcelable writes itself between the placeholder and the patch, so the recorded size is
    // whatever writeToParcel produced.
    int start = writeHeaderStart(parcel, fieldId);
    parcelable.writeToParcel(parcel, flags);
    finishSizeHeader(parcel, start);
  }

  public static <T extends Parcelable> void writeParcelableArrayField(Parcel parcel,
      int fieldId,
      T[] parcelables,
      int flags,
      boolean writeNull)
  {
    if (parcelables == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // Layout is the element count, then for each element either a single 0 for null or a
    // length-prefixed parcelable from writeParcelableWithLength.
    int start = writeHeaderStart(parcel, fieldId);
    int count = parcelables.length;
    parcel.writeInt(count);
    for (int index = 0; index < count; index++)
    {
      Parcelable localParcelable = parcelables[index];
      if (localParcelable == null) {
        parcel.writeInt(0);
      } else {
        writeParcelableWithLength(parcel, localParcelable, flags);
      }
    }
    finishSizeHeader(parcel, start);
  }

  public static void writeStringField(Parcel parcel,
      int fieldId,
      String value,
      boolean writeNull)
  {
    if (value == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // Parcel.writeString writes at least a length int even for an empty string, so a present
    // string never has size 0, which stays reserved for null.
    int start = writeHeaderStart(parcel, fieldId);
    parcel.writeString(value);
    finishSizeHeader(parcel, start);
  }

  public static void writeStringArrayField(Parcel parcel,
      int fieldId,
      String[] values,
      boolean writeNull)
  {
    if (values == null)
    {
      if (writeNull) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }
    // Same wrap as writeStringField around Parcel.writeStringArray.
    int start = writeHeaderStart(parcel, fieldId);
    parcel.writeStringArray(values);
    finishSizeHeader(parcel, start);
  }

  public static <T extends Parcelable> void writeParcelableWithLength(Parcel parcel,
      T parcelable,
      int flags)
  {
    // Writes a placeholder int 1 where the length goes, lets the parcelable write itself, then
    // overwrites the placeholder with the number of bytes written and moves back to the end.
    int lengthPosition = parcel.dataPosition();
    parcel.writeInt(1);
    int start = parcel.dataPosition();
    parcelable.writeToParcel(parcel, flags);
    int end = parcel.dataPosition();
    parcel.setDataPosition(lengthPosition);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }

  public static void writeHeader(Parcel parcel,
      int fieldId,
      int size)
  {
    // Sizes of 65535 and up do not fit the 16-bit slot, so 0xFFFF goes in the high half and the
    // size follows as its own int; smaller sizes share one int with the field id, so a null marker
    // for field 5 is the int 5.
    if (size >= 65535)
    {
      parcel.writeInt(fieldId | 0xFFFF0000);
      parcel.writeInt(size);
      return;
    }
    parcel.writeInt(fieldId | size << 16);
  }

  /**
   * Reads a varint length into holder.a and the text into holder.c using a1.a, returning the
   * offset after the string; zero length stores the empty string without touching the bytes.
   */
  public static int readStringLite(byte[] data, int offset, u holder)
  {
    int position = readVarint32(data, offset, holder);
    int length = holder.a;
    if (length == 0)
    {
      holder.c = "";
      return position;
    }
    holder.c = new String(data, position, length, a1.a);
    return position + length;
  }

  /**
   * Like readStringLite but on the z1 holder with j3.a, and a negative length throws o3.b() before
   * any decoding.
   */
  public static int readStringUtf8(byte[] data, int offset, z1 holder)
      throws o3
  {
    int position = readVarint32Lite(data, offset, holder);
    int length = holder.a;
    if (length < 0)
    {
      throw o3.b();
    }
    if (length == 0)
    {
      holder.c = "";
      return position;
    }
    holder.c = new String(data, position, length, j3.a);
    return position + length;
  }

  /**
   * Runs c.c.a.a.i.c.o3.e over the range from position to end and throws e1.d() when it returns
   * false, so the string is built only after that check passed.
   */
  public static int readStringUtf8Checked(byte[] data, int offset, u holder)
      throws e1
  {
    int position = readVarint32(data, offset, holder);
    int length = holder.a;
    if (length == 0)
    {
      holder.c = "";
      return position;
    }
    int end = position + length;
    if (!c.c.a.a.i.c.o3.e(data, position, end))
    {
      throw e1.d();
    }
    holder.c = new String(data, position, length, a1.a);
    return end;
  }

  /**
   * Zero length stores the shared y.c_4 rather than a new object; otherwise y.x builds the value
   * from the byte range.
   */
  public static int readBytesField(byte[] data, int offset, u holder)
  {
    int position = readVarint32(data, offset, holder);
    int length = holder.a;
    if (length == 0)
    {
      holder.c = y.c_4;
      return position;
    }
    holder.c = y.x(data, position, length);
    return position + length;
  }

  /**
   * Fast path for a one-byte varint: a non-negative signed byte has its continuation bit clear, so
   * 0x05 yields 5 and the returned offset is one past it. Longer varints go to readVarint32Slow
   * with the first byte already consumed.
   */
  public static int readVarint32(byte[] data, int offset, u holder)
  {
    int position = offset + 1;
    byte first = data[offset];
    if (first >= 0)
    {
      holder.a = first;
      return position;
    }
    return readVarint32Slow(first, data, position, holder);
  }

  /**
   * Accumulates 7 bits per byte, lowest group first, until a byte with the top bit clear. For
   * bytes AC 02 the first gives 0x2C and the second adds 2 << 7, giving 300.
   */
  public static int readVarint32Slow(int firstByte, byte[] data, int offset, u holder)
  {
    int result = firstByte & 0x7F;
    int position = offset + 1;
    byte b1 = data[offset];
    if (b1 >= 0)
    {
      // A final byte is non-negative, so it can be OR-ed in without masking.
      holder.a = result | b1 << 7;
      return position;
    }
    result |= (b1 & 0x7F) << 7;
    byte b2 = data[position++];
    if (b2 >= 0)
    {
      holder.a = result | b2 << 14;
      return position;
    }
    result |= (b2 & 0x7F) << 14;
    byte b3 = data[position++];
    if (b3 >= 0)
    {
      holder.a = result | b3 << 21;
      return position;
    }
    result |= (b3 & 0x7F) << 21;
    byte b4 = data[position++];
    if (b4 >= 0)
    {
      // The fifth byte contributes bits 28 to 31; shifting it by 28 drops its higher bits, which
      // lets a negative int written as a ten-byte varint still come out right.
      holder.a = result | b4 << 28;
      return position;
    }
    result |= (b4 & 0x7F) << 28;
    // skip the remaining bytes of an over-long varint
    while (data[position++] < 0)
    {
    }
    // Bytes beyond the fifth only advance the position; their bits are dropped, so the result is
    // the low 32 bits of the varint.
    holder.a = result;
    return position;
  }

  /**
   * Decodes up to 64 bits into holder.b. value holds the first signed byte widened to long; past
   * the fast path it is masked with 0x7F and each following byte is shifted 7 bits further until
   * one has its top bit clear.
   */
  public static int readVarint64(byte[] data, int offset, u holder)
  {
    int position = offset + 1;
    long value = data[offset];
    if (value >= 0L)
    {
      holder.b = value;
      return position;
    }
    int next = position + 1;
    byte current = data[position];
    // Two bytes are consumed before the loop and next already points past the second, so for AC 02
    // the loop does not run and the result is 300 with next at offset + 2.
    long result = value & 0x7FL | (long) (current & 0x7F) << 7;
    int shift = 7;
    while (current < 0)
    {
      current = data[next];
      shift += 7;
      result |= (long) (current & 0x7F) << shift;
      next++;
    }
    holder.b = result;
    return next;
  }

  /**
   * Length-delimited bytes for the z1 holder: negative lengths throw o3.b(), lengths past the end
   * of data throw o3.a(), zero gives c2.c_4, and otherwise c2.x builds the value from the range.
   */
  public static int readBytesFieldLite(byte[] data, int offset, z1 holder)
      throws o3
  {
    int position = readVarint32Lite(data, offset, holder);
    int length = holder.a;
    if (length < 0)
    {
      throw o3.b();
    }
    // Comparing with data.length - position avoids the overflow that position + length could cause
    // for a large length.
    if (length > data.length - position)
    {
      throw o3.a();
    }
    if (length == 0)
    {
      holder.c = c2.c_4;
      return position;
    }
    holder.c = c2.x(data, position, length);
    return position + length;
  }

  /**
   * Same one-byte fast path as readVarint32, storing into the z1 holder.
   */
  public static int readVarint32Lite(byte[] data, int offset, z1 holder)
  {
    int position = offset + 1;
    byte first = data[offset];
    if (first >= 0)
    {
      holder.a = first;
      return position;
    }
    return readVarint32SlowLite(first, data, position, holder);
  }

  /**
   * Same 7-bit accumulation as readVarint32Slow; parseNestedMessage also calls it directly,
   * passing the first byte as a signed int, which the 0x7F mask handles.
   */
  public static int readVarint32SlowLite(int firstByte,
      byte[] data,
      int offset,
      z1 holder)
  {
    int result = firstByte & 0x7F;
    int position = offset + 1;
    byte b1 = data[offset];
    if (b1 >= 0)
    {
      holder.a = result | b1 << 7;
      return position;
    }
    result |= (b1 & 0x7F) << 7;
    byte b2 = data[position++];
    if (b2 >= 0)
    {
      holder.a = result | b2 << 14;
      return position;
    }
    result |= (b2 & 0x7F) << 14;
    byte b3 = data[position++];
    if (b3 >= 0)
    {
      holder.a = result | b3 << 21;
      return position;
    }
    result |= (b3 & 0x7F) << 21;
    byte b4 = data[position++];
    if (b4 >= 0)
    {
      holder.a = result | b4 << 28;
      return position;
    }
    result |= (b4 & 0x7F) << 28;
    // skip the remaining bytes of an over-long varint
    while (data[position++] < 0)
    {
    }
    holder.a = result;
    return position;
  }

  /**
   * Same decoding as readVarint64 into holder.b of the z1 holder; a ten-byte value such as -1 ends
   * with its last byte shifted by 63, of which only the lowest bit survives.
   */
  public static int readVarint64Lite(byte[] data, int offset, z1 holder)
  {
    int position = offset + 1;
    long value = data[offset];
    if (value >= 0L)
    {
      holder.b = value;
      return position;
    }
    int next = position + 1;
    byte current = data[position];
    long result = value & 0x7FL | (long) (current & 0x7F) << 7;
    int shift = 7;
    while (current < 0)
    {
      current = data[next];
      shift += 7;
      result |= (long) (current & 0x7F) << shift;
      next++;
    }
    holder.b = result;
    return next;
  }

  /**
   * Returns the offset just past a field's value without keeping it, choosing by the wire type in
   * the low three bits of tag. Field number 0 and wire types 4, 6 and 7 are rejected with o3.d().
   */
  public static int skipUnknownField(int tag,
      byte[] data,
      int offset,
      int end,
      z1 holder)
      throws o3
  {
    if (tag >>> 3 == 0)
    {
      throw o3.d();
    }
    switch (tag & 0x7)
    {
      case 0:
        // Varints are skipped by decoding them, which overwrites holder.b as a side effect.
        return readVarint64Lite(data, offset, holder);
      case 1:
        // Fixed 64-bit values occupy eight bytes and fixed 32-bit values, below, four.
        return offset + 8;
      case 2:
        // Length-delimited: the length varint is read, then its value added to the offset just
        // after it.
        return readVarint32Lite(data, offset, holder) + holder.a;
      case 3:
      {
        // Groups: the matching end tag has the same field number with wire type 4, so start tag 11
        // (field 1, type 3) is closed by 12.
        int endGroupTag = tag & ~7 | 4;
        int nextTag = 0;
        int position = offset;
        while (position < end)
        {
          position = readVarint32Lite(data, position, holder);
          nextTag = holder.a;
          if (nextTag == endGroupTag)
          {
            break;
          }
          // Nested fields, including nested groups, are skipped recursively until the end tag
          // appears.
          position = skipUnknownField(nextTag, data, position, end, holder);
        }
        // Running out of bytes before the end tag, or overshooting end, throws o3.g().
        if (position > end || nextTag != endGroupTag)
        {
          throw o3.g();
        }
        return position;
      }
      case 5:
        return offset + 4;
      default:
        throw o3.d();
    }
  }

  /**
   * Same skipping rules for the u holder and e1 errors: e1.b() for a zero field number or
   * unsupported wire type, e1.c() for a group without its end tag.
   */
  public static int skipFieldLite(int tag,
      byte[] data,
      int offset,
      int end,
      u holder)
      throws e1
  {
    if (tag >>> 3 == 0)
    {
      throw e1.b();
    }
    switch (tag & 0x7)
    {
      case 0:
        return readVarint64(data, offset, holder);
      case 1:
        return offset + 8;
      case 2:
        return readVarint32(data, offset, holder) + holder.a;
      case 3:
      {
        int endGroupTag = tag & ~7 | 4;
        int nextTag = 0;
        int position = offset;
        while (position < end)
        {
          position = readVarint32(data, position, holder);
          nextTag = holder.a;
          if (nextTag == endGroupTag)
          {
            break;
          }
          position = skipFieldLite(nextTag, data, position, end, holder);
        }
        if (position > end || nextTag != endGroupTag)
        {
          throw e1.c();
        }
        return position;
      }
      case 5:
        return offset + 4;
      default:
        throw e1.b();
    }
  }

  /**
   * Reads consecutive length-delimited messages of one field into list: after each message it
   * peeks at the next tag and goes on only while it equals tag; the first different tag stops the
   * loop.
   */
  public static int parseRepeatedMessage(c5<?> schema,
      int tag,
      byte[] data,
      int offset,
      int end,
      n3<?> list,
      z1 holder)
      throws o3
  {
    // The first element's tag was consumed by the caller, so parsing starts directly at its
    // length.
    int position = parseNestedMessage(schema, data, offset, end, holder);
    while (true)
    {
      ((List) list).add(holder.c);
      if (position >= end)
      {
        return position;
      }
      int next = readVarint32Lite(data, position, holder);
      if (tag != holder.a)
      {
        // On a different tag the returned position is still before that tag, since next is
        // discarded, so the caller reads the tag again.
        break;
      }
      position = parseNestedMessage(schema, data, next, end, holder);
    }
    return position;
  }

  /**
   * Builds a message through the r4 schema: d() creates the instance, n(...) parses into it up to
   * end or endGroupTag, g(...) is applied, and the instance goes into holder.c. The cast requires
   * schema to be an r4.
   */
  public static int parseMessageField(c5 schema,
      byte[] data,
      int offset,
      int end,
      int endGroupTag,
      z1 holder)
  {
    r4 messageSchema = (r4) schema;
    Object message = messageSchema.d();
    int position = messageSchema.n(message, data, offset, end, endGroupTag, holder);
    messageSchema.g(message);
    holder.c = message;
    return position;
  }

  /**
   * Parses one length-prefixed message: reads the length varint, checks it fits before end, lets
   * schema fill a new instance over exactly that range, and stores it in holder.c, returning the
   * offset after it.
   */
  public static int parseNestedMessage(c5 schema,
      byte[] data,
      int offset,
      int end,
      z1 holder)
      throws o3
  {
    int position = offset + 1;
    // The first byte is read as the length; a negative byte means a multi-byte varint, continued
    // by readVarint32SlowLite.
    int length = data[offset];
    if (length < 0)
    {
      position = readVarint32SlowLite(length, data, position, holder);
      length = holder.a;
    }
    // Using end - position avoids overflow; a length that would cross end throws o3.a().
    if (length < 0 || length > end - position)
    {
      throw o3.a();
    }
    Object message = schema.d();
    int messageEnd = length + position;
    schema.e(message, data, position, messageEnd, holder);
    schema.g(message);
    holder.c = message;
    return messageEnd;
  }

  /**
   * Reads consecutive varint values of one repeated field into intList, passing the list's own d
   * with each value, and stops at end or at the first tag that differs from tag.
   */
  public static int parseRepeatedField(int tag,
      byte[] data,
      int offset,
      int end,
      d1<?> list,
      u holder)
  {
    z0 intList = (z0) list;
    int position = readVarint32(data, offset, holder);
    while (true)
    {
      int value = holder.a;
      intList.x(intList.d, value);
      if (position >= end)
      {
        return position;
      }
      int next = readVarint32(data, position, holder);
      if (tag != holder.a)
      {
        break;
      }
      // When the tag matches, the value after it is read and the next pass of the loop stores it.
      position = readVarint32(data, next, holder);
    }
    // As in parseRepeatedMessage, a different tag leaves the returned position before that tag.
    return position;
  }

  /**
   * Same loop as parseRepeatedField for the i3 list and the z1 holder.
   */
  public static int parseRepeatedFieldLite(int tag,
      byte[] data,
      int offset,
      int end,
      n3<?> list,
      z1 holder)
  {
    i3 intList = (i3) list;
    int position = readVarint32Lite(data, offset, holder);
    while (true)
    {
      int value = holder.a;
      intList.w(intList.d, value);
      if (position >= end)
      {
        return position;
      }
      int next = readVarint32Lite(data, position, holder);
      if (tag != holder.a)
      {
        break;
      }
      position = readVarint32Lite(data, next, holder);
    }
    return position;
  }

  /**
   * Packed form: one length varint, then varints until the position reaches end = position +
   * length, so packed bytes 03 01 02 03 yield 1, 2 and 3.
   */
  public static int parseRepeatedVarints(byte[] data,
      int offset,
      d1<?> list,
      u holder)
      throws e1
  {
    z0 intList = (z0) list;
    int position = readVarint32(data, offset, holder);
    int end = holder.a + position;
    while (position < end)
    {
      position = readVarint32(data, position, holder);
      int value = holder.a;
      intList.x(intList.d, value);
    }
    // A varint crossing the declared end leaves the position beyond it, which this check turns
    // into e1.a().
    if (position != end)
    {
      throw e1.a();
    }
    return position;
  }

  /**
   * Same packed decoding with the i3 list, throwing o3.a() for a varint that runs past the
   * declared length.
   */
  public static int parseRepeatedVarintsLite(byte[] data,
      int offset,
      n3<?> list,
      z1 holder)
      throws o3
  {
    i3 intList = (i3) list;
    int position = readVarint32Lite(data, offset, holder);
    int end = holder.a + position;
    while (position < end)
    {
      position = readVarint32Lite(data, position, holder);
      int value = holder.a;
      intList.w(intList.d, value);
    }
    if (position != end)
    {
      throw o3.a();
    }
    return position;
  }

  /**
   * Like skipFieldLite, but each value is stored in fields under its full tag: varints as long,
   * fixed64 via readInt64LE, length-delimited as y, groups as a nested h3 and fixed32 via
   * readInt32Micro.
   */
  public static int parseUnknownField(int tag,
      byte[] data,
      int offset,
      int end,
      h3 fields,
      u holder)
      throws e1
  {
    if (tag >>> 3 == 0)
    {
      throw e1.b();
    }
    switch (tag & 0x7)
    {
      case 0:
      {
        int position = readVarint64(data, offset, holder);
        fields.b(tag, holder.b);
        return position;
      }
      case 1:
        fields.b(tag, readInt64LE(data, offset));
        return offset + 8;
      case 2:
      {
        int position = readVarint32(data, offset, holder);
        int length = holder.a;
        fields.b(tag, length == 0 ? y.c_4 : y.x(data, position, length));
        return position + length;
      }
      case 3:
      {
        // A group gets its own h3 from h3.e(), filled recursively, and is added to fields only
        // after its end tag was found.
        h3 group = h3.e();
        int endGroupTag = tag & ~7 | 4;
        int nextTag = 0;
        int position = offset;
        while (position < end)
        {
          position = readVarint32(data, position, holder);
          nextTag = holder.a;
          if (nextTag == endGroupTag)
          {
            break;
          }
          position = parseUnknownField(nextTag, data, position, end, group, holder);
        }
        if (position > end || nextTag != endGroupTag)
        {
          throw e1.c();
        }
        fields.b(tag, group);
        return position;
      }
      case 5:
        fields.b(tag, readInt32Micro(data, offset));
        return offset + 4;
      default:
        throw e1.b();
    }
  }

  /**
   * Same collection into r5 for the z1 holder family, with the length checks of readBytesFieldLite
   * before bytes are taken.
   */
  public static int parseUnknownFieldLite(int tag,
      byte[] data,
      int offset,
      int end,
      r5 fields,
      z1 holder)
      throws o3
  {
    if (tag >>> 3 == 0)
    {
      throw o3.d();
    }
    switch (tag & 0x7)
    {
      case 0:
      {
        int position = readVarint64Lite(data, offset, holder);
        fields.a(tag, holder.b);
        return position;
      }
      case 1:
        fields.a(tag, readInt64LEAlt(data, offset));
        return offset + 8;
      case 2:
      {
        int position = readVarint32Lite(data, offset, holder);
        int length = holder.a;
        if (length < 0)
        {
          throw o3.b();
        }
        if (length > data.length - position)
        {
          throw o3.a();
        }
        fields.a(tag, length == 0 ? c2.c_4 : c2.x(data, position, length));
        return position + length;
      }
      case 3:
      {
        r5 group = r5.e();
        int endGroupTag = tag & ~7 | 4;
        int nextTag = 0;
        int position = offset;
        while (position < end)
        {
          position = readVarint32Lite(data, position, holder);
          nextTag = holder.a;
          if (nextTag == endGroupTag)
          {
            break;
          }
          position = parseUnknownFieldLite(nextTag, data, position, end, group, holder);
        }
        if (position > end || nextTag != endGroupTag)
        {
          throw o3.g();
        }
        fields.a(tag, group);
        return position;
      }
      case 5:
        fields.a(tag, readInt32LEAlt(data, offset));
        return offset + 4;
      default:
        throw o3.d();
    }
  }

  /**
   * Decodes a four-byte UTF-8 sequence into a surrogate pair at out[index] and out[index + 1].
   * Continuation bytes must be 0x80 to 0xBF, and the shifted-sum test rejects over-long forms and
   * code points above 0x10FFFF.
   */
  public static void decodeFourBytesLite(byte byte1, byte byte2, byte byte3, byte byte4, char[] out, int index) throws o3
  {
    if (isMalformedUtf8Lite(byte2) || byte2 + 112 + (byte1 << 28) >> 30 != 0 || isMalformedUtf8Lite(byte3)
        || isMalformedUtf8Lite(byte4))
    {
      throw o3.h();
    }
    // The low three bits of the lead byte and six bits from each continuation form the code point,
    // so F0 9F 98 80 gives 0x1F600.
    int codePoint = (byte1 & 7) << 18 | (byte2 & 0x3f) << 12 | (byte3 & 0x3f) << 6 | byte4 & 0x3f;
    // 55232 equals 0xD800 minus (0x10000 >> 10), so (cp >>> 10) + 55232 gives the high surrogate;
    // for 0x1F600 that is 0xD83D, and the low surrogate 0xDC00 plus the low ten bits is 0xDE00.
    out[index] = (char) ((codePoint >>> 10) + 55232);
    out[index + 1] = (char) ((codePoint & 0x3ff) + 56320);
  }

  /**
   * Decodes a three-byte sequence into one char. Besides the continuation checks, lead -32 (0xE0)
   * needs a second byte of at least 0xA0 to reject over-long forms, and lead -19 (0xED) needs one
   * below 0xA0 so surrogate code points are refused.
   */
  public static void decodeThreeBytesLite(byte byte1, byte byte2, byte byte3, char[] out, int index) throws o3
  {
    if (isMalformedUtf8Lite(byte2) || byte1 == -32 && byte2 < -96 || byte1 == -19 && byte2 >= -96
        || isMalformedUtf8Lite(byte3))
    {
      throw o3.h();
    }
    // E2 82 AC decodes to (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
    out[index] = (char) ((byte1 & 0xf) << 12 | (byte2 & 0x3f) << 6 | byte3 & 0x3f);
  }

  /**
   * Lead bytes below -62 (0xC2) would encode values under 0x80 in two bytes and are rejected; C3
   * A9 gives (3 << 6) | 0x29 = 0xE9.
   */
  public static void decodeTwoBytesLite(byte byte1, byte byte2, char[] out, int index) throws o3
  {
    if (byte1 < -62 || isMalformedUtf8Lite(byte2))
    {
      throw o3.h();
    }
    out[index] = (char) ((byte1 & 0x1f) << 6 | byte2 & 0x3f);
  }

  /**
   * Same checks and arithmetic as decodeFourBytesLite, throwing v1.g() instead.
   */
  public static void decodeFourBytesMicro(byte byte1, byte byte2, byte byte3, byte byte4, char[] out, int index) throws v1
  {
    if (isMalformedUtf8(byte2) || byte2 + 112 + (byte1 << 28) >> 30 != 0 || isMalformedUtf8(byte3)
        || isMalformedUtf8(byte4))
    {
      throw v1.g();
    }
    int codePoint = (byte1 & 7) << 18 | (byte2 & 0x3f) << 12 | (byte3 & 0x3f) << 6 | byte4 & 0x3f;
    out[index] = (char) ((codePoint >>> 10) + 55232);
    out[index + 1] = (char) ((codePoint & 0x3ff) + 56320);
  }

  /**
   * Same checks and arithmetic as decodeThreeBytesLite, throwing v1.g() instead.
   */
  public static void decodeThreeBytesMicro(byte byte1, byte byte2, byte byte3, char[] out, int index) throws v1
  {
    if (isMalformedUtf8(byte2) || byte1 == -32 && byte2 < -96 || byte1 == -19 && byte2 >= -96
        || isMalformedUtf8(byte3))
    {
      throw v1.g();
    }
    out[index] = (char) ((byte1 & 0xf) << 12 | (byte2 & 0x3f) << 6 | byte3 & 0x3f);
  }

  /**
   * Same checks and arithmetic as decodeTwoBytesLite, throwing v1.g() instead.
   */
  public static void decodeTwoBytesMicro(byte byte1, byte byte2, char[] out, int index) throws v1
  {
    if (byte1 < -62 || isMalformedUtf8(byte2))
    {
      throw v1.g();
    }
    out[index] = (char) ((byte1 & 0x1f) << 6 | byte2 & 0x3f);
  }

  /**
   * Blocks until the provided {@link Task} completes and returns its result.
   *
   * @param task  A {@link Task} to wait to be resolved. May not be {@code null}.
   * @return      The task result or {@code null}.
   * @throws ExecutionException if the task completed exceptionally
   * @throws InterruptedException if the current thread was interrupted while waiting
   * @throws IllegalStateException if called on the main thread.
   */
  public static <TResult> TResult awaitTask(Task<TResult> task)
      throws ExecutionException, InterruptedException
  {
    checkNotMainThread("Must not be called on the main application thread");
    requireNonNullWithMessage(task, "Task must not be null");
    // An already complete task is answered without registering listeners, as in awaitTaskTimeout.
    if (task.isComplete())
    {
      return getTaskResult(task);
    }

    c.c.a.a.m.i localListener = new c.c.a.a.m.i(null);
    Executor executor = h.a;
    task.addOnSuccessListener(executor, localListener);
    task.addOnFailureListener(executor, localListener);
    task.addOnCanceledListener(executor, localListener);
    // Waits without a time limit; if the task never completes, the calling thread stays blocked
    // until it is interrupted.
    localListener.a.await();
    return getTaskResult(task);
  }

  public static boolean isGooglePlayServicesUid(Context context, int uid)
  {
    // The uid must own the package first. The package info must then pass j.d with false or,
    // failing that, j.d with true where debug certificates are honored. A missing package gives false.
    if (!isPackageOwnedByUid(context, uid, "com.google.android.gms"))
    {
      return false;
    }
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo;
    try
    {
      // Flag 64 is PackageManager.GET_SIGNATURES, which loads the signing certificates the j.d
      // checks below examine.
      packageInfo = packageManager.getPackageInfo("com.google.android.gms", 64);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // Log level 3 is Log.DEBUG, so the message is written only when debug logging is enabled for
      // the tag.
      if (Log.isLoggable("UidVerifier", 3))
      {
        Log.d("UidVerifier", "Package manager can't find google play services package, defaulting to false");
      }
      return false;
    }
    j verifier = j.a(context);
    if (packageInfo == null)
    {
      return false;
    }
    if (j.d(packageInfo, false))
    {
      return true;
    }
    if (!j.d(packageInfo, true))
    {
      return false;
    }
    if (!GooglePlayServicesUtilLight.honorsDebugCertificates(verifier.a))
    {
      Log.w("GoogleSignatureVerifier", "Test-keys aren't accepted on this build.");
      return false;
    }
    return true;
  }

  @TargetApi(19)
  public static boolean isPackageOwnedByUid(Context context, int uid, String packageName)
  {
    // AppOpsManager.checkPackage throws SecurityException when the package does not belong to uid;
    // that exception is the only signal, so it is caught and reported as false.
    c.c.a.a.e.r.a_2 wrapper = c.c.a.a.e.r.b_2.a(context);
    boolean owned = false;
    try
    {
      ((AppOpsManager) wrapper.a.getSystemService("appops")).checkPackage(uid, packageName);
      owned = true;
    }
    catch (SecurityException e)
    {
    }
    return owned;
  }

  /**
   * Builds an analytics parameter bundle from the notification intent's extras and logs it under
   * origin "fcm" with the given event name; each extra is copied only when present, and empty
   * label or channel strings are dropped.
   */
  public static void logNotificationEvent(String event, Intent intent)
  {
    Bundle params = new Bundle();
    String messageId = intent.getStringExtra("google.c.a.c_id");
    if (messageId != null)
    {
      params.putString("_nmid", messageId);
    }
    String messageName = intent.getStringExtra("google.c.a.c_l");
    if (messageName != null)
    {
      params.putString("_nmn", messageName);
    }
    String label = intent.getStringExtra("google.c.a.m_l");
    if (!TextUtils.isEmpty(label))
    {
      params.putString("label", label);
    }
    String channel = intent.getStringExtra("google.c.a.m_c");
    if (!TextUtils.isEmpty(channel))
    {
      params.putString("message_channel", channel);
    }
    String topic = intent.getStringExtra("from");
    // Only senders of the form "/topics/..." count as a topic; any other "from" value is left out
    // of the bundle.
    if (topic == null || !topic.startsWith("/topics/"))
    {
      topic = null;
    }
    if (topic != null)
    {
      params.putString("_nt", topic);
    }
    if (intent.hasExtra("google.c.a.ts"))
    {
      try
      {
        // Timestamps arrive as strings; a value that does not parse as an int, such as one above
        // 2147483647, is logged and the parameter left out.
        params.putInt("_nmt", Integer.parseInt(intent.getStringExtra("google.c.a.ts")));
      }
      catch (NumberFormatException e)
      {
        Log.w("FirebaseMessaging", "Error while parsing timestamp in GCM event", e);
      }
    }
    if (intent.hasExtra("google.c.a.udt"))
    {
      try
      {
        params.putInt("_ndt", Integer.parseInt(intent.getStringExtra("google.c.a.udt")));
      }
      catch (NumberFormatException e)
      {
        Log.w("FirebaseMessaging", "Error while parsing use_device_time in GCM event", e);
      }
    }
    if (Log.isLoggable("FirebaseMessaging", 3))
    {
      String paramsString = String.valueOf(params);
      int capacity = event.length() + 22;
      Log.d("FirebaseMessaging", StringConcat.concatStrings(paramsString.length() + capacity, "Sending event=", event,
          " params=", paramsString));
    }
    // The connector lookup goes through firebaseApp.d after firebaseApp.e(); when it yields null,
    // nothing is logged apart from a warning.
    b_2 firebaseApp = b_2.a();
    firebaseApp.e();
    AnalyticsConnector analytics = firebaseApp.d.a(AnalyticsConnector.class);
    if (analytics != null)
    {
      analytics.logEvent("fcm", event, params);
      return;
    }
    Log.w("FirebaseMessaging", "Unable to log event: analytics library is missing");
  }

  public static boolean shouldLogNotificationEvent(Intent intent)
  {
    // Direct-boot deliveries are never logged; otherwise logging needs the extra google.c.a.e to
    // be exactly "1", so a missing or "true" value gives false.
    if ("com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction()))
    {
      return false;
    }
    return "1".equals(intent.getStringExtra("google.c.a.e"));
  }

  /**
   * Checks the password against the password policy of the model.
   *
   * @return the violated rule and the policy description, or {@code null} if the password is valid
   */
  public static Pair<String, String> checkPasswordPolicy(String password, Context context)
  {
    // Length limits are checked first and win over content rules, so a too-short password reports
    // the min-length message even if it also lacks digits.
    if (password.length() < SessionState.getCommunicator().getModel().getPwdMinLength())
    {
      TbLog.logInfo("min length violated");
      return new Pair<>(context.getString(R.string.PasswordPolicy_MinLength), getPasswordPolicyDescription(context));
    }
    if (password.length() > SessionState.getCommunicator().getModel().getPwdMaxLength())
    {
      TbLog.logInfo("max length violated");
      return new Pair<>(context.getString(R.string.PasswordPolicy_MaxLength), getPasswordPolicyDescription(context));
    }
    boolean numbersOnly = SessionState.getCommunicator().getModel().isPwdNumbersOnly();
    Pair<String, String> result = null;
    // In numbers-only mode the first non-digit stops the scan; the per-class minimums are not
    // applied, so an all-digit password of valid length returns null.
    if (numbersOnly)
    {
      for (char character : password.toCharArray())
      {
        if (character < '0' || character > '9')
        {
          TbLog.logInfo("only digits violated");
          result = new Pair<>(context.getString(R.string.PasswordPolicy_MinNumbers),
              getPasswordPolicyDescription(context));
          break;
        }
      }
      return result;
    }
    int digits = 0;
    int uppercase = 0;
    int lowercase = 0;
    int special = 0;
    // Characters outside ASCII digits and letters count as special, so an accented letter such as
    // é counts as special rather than lowercase.
    for (char character : password.toCharArray())
    {
      if (character >= '0' && character <= '9')
      {
        digits++;
      }
      else if (character >= 'A' && character <= 'Z')
      {
        uppercase++;
      }
      else if (character >= 'a' && character <= 'z')
      {
        lowercase++;
      }
      else
      {
        special++;
      }
    }
    // Only the first unmet minimum is reported, in the order digits, uppercase, lowercase,
    // special; "abc" with a minimum of one digit and one uppercase reports the digit rule.
    if (digits < SessionState.getCommunicator().getModel().getPwdMinNumbers())
    {
      TbLog.logInfo("min digits violated");
      result = new Pair<>(context.getString(R.string.PasswordPolicy_MinNumbers), getPasswordPolicyDescription(context));
    }
    else if (uppercase < SessionState.getCommunicator().getModel().getPwdMinUpcase())
    {
      TbLog.logInfo("min uppercase violated");
      result = new Pair<>(context.getString(R.string.PasswordPolicy_MinUppercase), getPasswordPolicyDescription(context));
    }
    else if (lowercase < SessionState.getCommunicator().getModel().getPwdMinLowcase())
    {
      TbLog.logInfo("min lowercase violated");
      result = new Pair<>(context.getString(R.string.PasswordPolicy_MinLowercase), getPasswordPolicyDescription(context));
    }
    else if (special < SessionState.getCommunicator().getModel().getPwdMinSpecsign())
    {
      TbLog.logInfo("min special chars violated");
      result = new Pair<>(context.getString(R.string.PasswordPolicy_MinSpecChars), getPasswordPolicyDescription(context));
    }
    // null means every configured rule is met.
    return result;
  }

  public static String getPasswordPolicyDescription(Context context)
  {
    // Numbers-only mode describes only the length range; otherwise all six limits go to the
    // formatted string in the order min length, max length, digits, uppercase, lowercase, special,
    // which must match the placeholders of that resource.
    if (SessionState.getCommunicator().getModel().isPwdNumbersOnly())
    {
      return context.getString(R.string.PasswordPolicy_DescriptionOnlyNumbersFormatted_Android,
          SessionState.getCommunicator().getModel().getPwdMinLength(),
          SessionState.getCommunicator().getModel().getPwdMaxLength());
    }
    return context.getString(R.string.PasswordPolicy_DescriptionFormatted_Android,
        SessionState.getCommunicator().getModel().getPwdMinLength(),
        SessionState.getCommunicator().getModel().getPwdMaxLength(),
        SessionState.getCommunicator().getModel().getPwdMinNumbers(),
        SessionState.getCommunicator().getModel().getPwdMinUpcase(),
        SessionState.getCommunicator().getModel().getPwdMinLowcase(),
        SessionState.getCommunicator().getModel().getPwdMinSpecsign());
  }

  /**
   * Adjusts the navigation drawer menu to the app mode and shows the notification badge.
   */
  public static void setupNavigationMenu(NavigationView view, Context context)
  {
    Menu menu = view.getMenu();
    // Branches on the ordinal of the app mode, so reordering the AppMode constants changes which
    // items are hidden. Only modes 0, 1, 3 and 8 break out of the switch and reach the badge code
    // below; the others return straight away.
    switch (SessionState.getCommunicator().getModel().getAppMode().ordinal())
    {
      case 0:
        menu.findItem(R.id.nav_dashboard).setVisible(false);
        menu.findItem(R.id.nav_more).setVisible(false);
        menu.findItem(R.id.nav_list_account).setVisible(false);
        menu.findItem(R.id.nav_card_reader).setVisible(false);
        menu.findItem(R.id.nav_list_sign).setVisible(false);
        menu.findItem(R.id.nav_list_send).setVisible(false);
        menu.findItem(R.id.nav_list_transmitted).setVisible(false);
        menu.findItem(R.id.nav_list_veu).setVisible(false);
        menu.findItem(R.id.nav_card_reader).setVisible(false);
        break;
      case 1:
        menu.findItem(R.id.nav_card_reader).setVisible(false);
        break;
      case 2:
        menu.findItem(R.id.nav_list_account).setVisible(false);
        menu.findItem(R.id.nav_list_sign).setVisible(false);
        menu.findItem(R.id.nav_list_send).setVisible(false);
        menu.findItem(R.id.nav_list_transmitted).setVisible(false);
        menu.findItem(R.id.nav_list_veu).setVisible(false);
        return;
      case 3:
      case 8:
        TbLog.logError("App mode not Supported");
        break;
      case 4:
        menu.findItem(R.id.nav_list_sign).setVisible(false);
        menu.findItem(R.id.nav_list_send).setVisible(false);
        menu.findItem(R.id.nav_list_transmitted).setVisible(false);
        menu.findItem(R.id.nav_list_veu).setVisible(false);
        return;
      case 5:
        TbLog.logError("App mode not Supported");
        menu.findItem(R.id.nav_card_reader).setVisible(false);
        return;
      case 6:
        menu.findItem(R.id.nav_card_reader).setVisible(false);
        menu.findItem(R.id.nav_list_account).setVisible(false);
        menu.findItem(R.id.nav_card_reader).setVisible(false);
        menu.findItem(R.id.nav_list_sign).setVisible(false);
        menu.findItem(R.id.nav_list_send).setVisible(false);
        menu.findItem(R.id.nav_list_transmitted).setVisible(false);
        menu.findItem(R.id.nav_list_veu).setVisible(false);
        return;
      case 7:
        TbLog.logError("App mode not Supported");
        return;
      default:
        return;
    }

    // The preference file and its key share the name NotificationBadge; without the key, the sign
    // item's badge view is removed.
    SharedPreferences sharedPreferences = context.getSharedPreferences("NotificationBadge", Context.MODE_PRIVATE);
    if (!sharedPreferences.contains("NotificationBadge"))
    {
      menu.findItem(R.id.nav_list_sign).setActionView(null);
      return;
    }
    String badge = sharedPreferences.getString("NotificationBadge", "");
    // The stored code picks which item shows the badge layout; codes are compared as literal
    // strings, and any other value only logs.
    switch (badge)
    {
      case "UGSNILYD":
        menu.findItem(R.id.nav_list_veu).setActionView(R.layout.badge);
        return;
      case "ZWOLXBVQ":
      case "HLQSXESO":
        menu.findItem(R.id.nav_list_sign).setActionView(R.layout.badge);
        return;
      default:
        TbLog.logInfo("Unhandled notification type");
    }
  }

  public static boolean objectsEqual(Object first, Object second)
  {
    // Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise equals
    // decides.
    return first == second || first != null && first.equals(second);
  }

  public static boolean areEqual(Object first, Object second)
  {
    // Same rule as objectsEqual.
    return first == second || first != null && first.equals(second);
  }

  public static File getExternalFile(String fileName, Context context)
  {
    // getExternalFilesDir returns null when shared storage is unavailable, and so does this
    // method; otherwise a File inside the app's external files directory is returned without
    // creating it.
    File externalFilesDir = context.getExternalFilesDir(null);
    if (externalFilesDir == null)
    {
      return null;
    }
    String path = externalFilesDir.getAbsoluteFile() + File.separator + fileName;
    return new File(path);
  }

  public static <T> T getBundleValue(Bundle bundle, String key, Class<T> type, T defaultValue)
  {
    // A missing key or a stored null gives defaultValue; a value of the wrong class, such as a
    // Long where String was asked for, throws IllegalStateException naming the key and both types.
    Object value = bundle.get(key);
    if (value == null)
    {
      return defaultValue;
    }
    if (!type.isAssignableFrom(value.getClass()))
    {
      throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]",
          key, type.getCanonicalName(), value.getClass().getCanonicalName()));
    }
    return (T) value;
  }

  /**
   * Tries the call under the caller's binder identity first; only a SecurityException triggers one
   * retry with the identity cleared, and the identity is restored in finally even if the retry
   * throws.
   */
  public static <V> V callWithClearedIdentity(i1<V> call)
  {
    Object result;
    try
    {
      result = call.a();
    }
    catch (SecurityException e)
    {
      long token = Binder.clearCallingIdentity();
      try
      {
        result = call.a();
      }
      finally
      {
        Binder.restoreCallingIdentity(token);
      }
    }
    return (V) result;
  }

  public static <T> T callWithLaxStrictMode(Callable<T> callable) throws Exception
  {
    // The thread's current policy is saved and put back in finally, so the lax policy applies only
    // while callable runs, even when it throws.
    StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
    try
    {
      StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
      return callable.call();
    }
    finally
    {
      StrictMode.setThreadPolicy(threadPolicy);
    }
  }

  /**
   * Stores under the fixed key "value": Doubles and Longs keep their type, anything else becomes
   * its toString text, so an Integer 5 is stored as the string "5". A null value throws
   * NullPointerException.
   */
  public static void putValue(Bundle bundle, Object value)
  {
    if (value instanceof Double)
    {
      bundle.putDouble("value", (Double) value);
      return;
    }
    if (value instanceof Long)
    {
      bundle.putLong("value", (Long) value);
      return;
    }
    bundle.putString("value", value.toString());
  }

  public static int checkBarcodeFormat(int format)
  {
    // Accepts 1 to 14 inclusive; 0, negatives and 15 or more throw with the number in the message.
    if (format <= 0 || format > 14)
    {
      throw new IllegalArgumentException(new StringBuilder(45).append(format)
          .append(" is not a valid enum BarcodeFormat").toString());
    }
    return format;
  }

  /**
   * Prints value as text under name into out using the shared indent buffer: h4 messages become
   * "name <" blocks listing public instance fields and has/get properties, scalars become "name:
   * value" lines. indent grows by two spaces inside a block and is cut back afterwards, so one
   * buffer serves the whole recursion.
   */
  public static void appendNanoField(String name, Object value, StringBuffer indent, StringBuffer out)
      throws IllegalAccessException, InvocationTargetException
  {
    // Null values, including unset message fields, print nothing.
    if (value == null)
    {
      return;
    }
    if (value instanceof h4)
    {
      int indentLength = indent.length();
      // A null name marks the top-level call: the fields print at the current indent with no
      // surrounding block.
      if (name != null)
      {
        out.append(indent);
        out.append(lowerCamelToSnake(name));
        out.append(" <\n");
        indent.append("  ");
      }
      Class<?> clazz = value.getClass();
      for (Field field : clazz.getFields())
      {
        int modifiers = field.getModifiers();
        String fieldName = field.getName();
        // public, non-static fields only
        if (!"cachedSize".equals(fieldName) && (modifiers & 1) == 1 && (modifiers & 8) != 8
            && !fieldName.startsWith("_") && !fieldName.endsWith("_"))
        {
          Class<?> type = field.getType();
          Object fieldValue = field.get(value);
          // Arrays other than byte[] print one line per element under the field name; byte[] stays
          // whole and goes to the quoted-bytes branch below, and a null array prints nothing.
          if (type.isArray() && type.getComponentType() != byte.class)
          {
            int length = fieldValue == null ? 0 : Array.getLength(fieldValue);
            for (int index = 0; index < length; index++)
            {
              appendNanoField(fieldName, Array.get(fieldValue, index), indent, out);
            }
          }
          else
          {
            appendNanoField(fieldName, fieldValue, indent, out);
          }
        }
      }
      for (Method method : clazz.getMethods())
      {
        String methodName = method.getName();
        // Properties reached through setters print only when a matching has-method returns true
        // and a get-method exists; a setter lacking either is skipped.
        if (methodName.startsWith("set"))
        {
          String property = methodName.substring(3);
          Method hasMethod;
          try
          {
            hasMethod = clazz.getMethod("has" + property);
          }
          catch (NoSuchMethodException e)
          {
            continue;
          }
          if ((Boolean) hasMethod.invoke(value))
          {
            Method getMethod;
            try
            {
              getMethod = clazz.getMethod("get" + property);
            }
            catch (NoSuchMethodException e)
            {
              continue;
            }
            appendNanoField(property, getMethod.invoke(value), indent, out);
          }
        }
      }
      if (name != null)
      {
        // Resetting to the saved length undoes the two spaces added above, even after nested
        // blocks appended more.
        indent.setLength(indentLength);
        out.append(indent);
        out.append(">\n");
      }
      return;
    }
    String snakeName = lowerCamelToSnake(name);
    out.append(indent);
    out.append(snakeName);
    out.append(": ");
    if (value instanceof String)
    {
      String text = (String) value;
      // Long strings are cut to 200 characters plus "[...]" unless they start with "http".
      if (!text.startsWith("http") && text.length() > 200)
      {
        text = String.valueOf(text.substring(0, 200)).concat("[...]");
      }
      int length = text.length();
      StringBuilder builder = new StringBuilder(length);
      for (int index = 0; index < length; index++)
      {
        char character = text.charAt(index);
        if (character >= ' ' && character <= '~' && character != '"' && character != '\'')
        {
          builder.append(character);
        }
        else
        {
          builder.append(String.format("\\u%04x", Integer.valueOf(character)));
        }
      }
      out.append("\"");
      out.append(builder.toString());
      out.append("\"");
    }
    else if (value instanceof byte[])
    {
      byte[] bytes = (byte[]) value;
      out.append('"');
      for (int index = 0; index < bytes.length; index++)
      {
        int unsigned = bytes[index] & 0xff;
        // Bytes 92 and 34 are backslash and double quote and get a preceding backslash; other
        // bytes outside 32 to 126 become three-digit octal, so 10 becomes \012.
        if (unsigned != 92 && unsigned != 34)
        {
          if (unsigned < 32 || unsigned >= 127)
          {
            out.append(String.format("\\%03o", Integer.valueOf(unsigned)));
            continue;
          }
        }
        else
        {
          out.append('\\');
        }
        out.append((char) unsigned);
      }
      out.append('"');
    }
    else
    {
      // Numbers, booleans and enums use their string form via StringBuffer.append(Object).
      out.append(value);
    }
    out.append("\n");
  }

  /**
   * Same printer for u6 messages, naming fields with lowerCamelToSnakeBuffer; the output format
   * matches appendNanoField.
   */
  public static void appendNanoFieldLite(String name, Object value, StringBuffer indent, StringBuffer out)
      throws IllegalAccessException, InvocationTargetException
  {
    if (value == null)
    {
      return;
    }
    if (value instanceof u6)
    {
      int indentLength = indent.length();
      if (name != null)
      {
        out.append(indent);
        out.append(lowerCamelToSnakeBuffer(name));
        out.append(" <\n");
        indent.append("  ");
      }
      Class<?> clazz = value.getClass();
      for (Field field : clazz.getFields())
      {
        int modifiers = field.getModifiers();
        String fieldName = field.getName();
        if (!"cachedSize".equals(fieldName) && (modifiers & 1) == 1 && (modifiers & 8) != 8
            && !fieldName.startsWith("_") && !fieldName.endsWith("_"))
        {
          Class<?> type = field.getType();
          Object fieldValue = field.get(value);
          if (type.isArray() && type.getComponentType() != byte.class)
          {
            int length = fieldValue == null ? 0 : Array.getLength(fieldValue);
            for (int index = 0; index < length; index++)
            {
              appendNanoFieldLite(fieldName, Array.get(fieldValue, index), indent, out);
            }
          }
          else
          {
            appendNanoFieldLite(fieldName, fieldValue, indent, out);
          }
        }
      }
      for (Method method : clazz.getMethods())
      {
        String methodName = method.getName();
        if (methodName.startsWith("set"))
        {
          String property = methodName.substring(3);
          Method hasMethod;
          try
          {
            hasMethod = clazz.getMethod("has" + property);
          }
          catch (NoSuchMethodException e)
          {
            continue;
          }
          if ((Boolean) hasMethod.invoke(value))
          {
            Method getMethod;
            try
            {
              getMethod = clazz.getMethod("get" + property);
            }
            catch (NoSuchMethodException e)
            {
              continue;
            }
            appendNanoFieldLite(property, getMethod.invoke(value), indent, out);
          }
        }
      }
      if (name != null)
      {
        indent.setLength(indentLength);
        out.append(indent);
        out.append(">\n");
      }
      return;
    }
    String snakeName = lowerCamelToSnakeBuffer(name);
    out.append(indent);
    out.append(snakeName);
    out.append(": ");
    if (value instanceof String)
    {
      String text = (String) value;
      // Same 200-character cut as appendNanoField: a 250-character string not starting with http
      // prints its first 200 characters followed by [...].
      if (!text.startsWith("http") && text.length() > 200)
      {
        text = String.valueOf(text.substring(0, 200)).concat("[...]");
      }
      int length = text.length();
      StringBuilder builder = new StringBuilder(length);
      for (int index = 0; index < length; index++)
      {
        char character = text.charAt(index);
        if (character >= ' ' && character <= '~' && character != '"' && character != '\'')
        {
          builder.append(character);
        }
        else
        {
          builder.append(String.format("\\u%04x", Integer.valueOf(character)));
        }
      }
      out.append("\"");
      out.append(builder.toString());
      out.append("\"");
    }
    else if (value instanceof byte[])
    {
      byte[] bytes = (byte[]) value;
      out.append('"');
      for (int index = 0; index < bytes.length; index++)
      {
        int unsigned = bytes[index] & 0xff;
        if (unsigned != 92 && unsigned != 34)
        {
          if (unsigned < 32 || unsigned >= 127)
          {
            out.append(String.format("\\%03o", Integer.valueOf(unsigned)));
            continue;
          }
        }
        else
        {
          out.append('\\');
        }
        out.append((char) unsigned);
      }
      out.append('"');
    }
    else
    {
      out.append(value);
    }
    out.append("\n");
  }

  /**
   * Same printer for b5 messages, naming fields with lowerCamelToSnakeCopy.
   */
  public static void appendNanoFieldMicro(String name, Object value, StringBuffer indent, StringBuffer out)
      throws IllegalAccessException, InvocationTargetException
  {
    if (value == null)
    {
      return;
    }
    if (value instanceof b5)
    {
      int indentLength = indent.length();
      if (name != null)
      {
        out.append(indent);
        out.append(lowerCamelToSnakeCopy(name));
        out.append(" <\n");
        indent.append("  ");
      }
      Class<?> clazz = value.getClass();
      for (Field field : clazz.getFields())
      {
        int modifiers = field.getModifiers();
        String fieldName = field.getName();
        if (!"cachedSize".equals(fieldName) && (modifiers & 1) == 1 && (modifiers & 8) != 8
            && !fieldName.startsWith("_") && !fieldName.endsWith("_"))
        {
          Class<?> type = field.getType();
          Object fieldValue = field.get(value);
          if (type.isArray() && type.getComponentType() != byte.class)
          {
            int length = fieldValue == null ? 0 : Array.getLength(fieldValue);
            for (int index = 0; index < length; index++)
            {
              appendNanoFieldMicro(fieldName, Array.get(fieldValue, index), indent, out);
            }
          }
          else
          {
            appendNanoFieldMicro(fieldName, fieldValue, indent, out);
          }
        }
      }
      for (Method method : clazz.getMethods())
      {
        String methodName = method.getName();
        if (methodName.startsWith("set"))
        {
          String property = methodName.substring(3);
          Method hasMethod;
          try
          {
            hasMethod = clazz.getMethod("has" + property);
          }
          catch (NoSuchMethodException e)
          {
            continue;
          }
          if ((Boolean) hasMethod.invoke(value))
          {
            Method getMethod;
            try
            {
              getMethod = clazz.getMethod("get" + property);
            }
            catch (NoSuchMethodException e)
            {
              continue;
            }
            appendNanoFieldMicro(property, getMethod.invoke(value), indent, out);
          }
        }
      }
      if (name != null)
      {
        indent.setLength(indentLength);
        out.append(indent);
        out.append(">\n");
      }
      return;
    }
    String snakeName = lowerCamelToSnakeCopy(name);
    out.append(indent);
    out.append(snakeName);
    out.append(": ");
    if (value instanceof String)
    {
      String text = (String) value;
      if (!text.startsWith("http") && text.length() > 200)
      {
        text = String.valueOf(text.substring(0, 200)).concat("[...]");
      }
      int length = text.length();
      StringBuilder builder = new StringBuilder(length);
      for (int index = 0; index < length; index++)
      {
        char character = text.charAt(index);
        if (character >= ' ' && character <= '~' && character != '"' && character != '\'')
        {
          builder.append(character);
        }
        else
        {
          builder.append(String.format("\\u%04x", Integer.valueOf(character)));
        }
      }
      out.append("\"");
      out.append(builder.toString());
      out.append("\"");
    }
    else if (value instanceof byte[])
    {
      byte[] bytes = (byte[]) value;
      out.append('"');
      for (int index = 0; index < bytes.length; index++)
      {
        int unsigned = bytes[index] & 0xff;
        // Backslash and quote get a backslash before them, and other non-printable bytes become
        // octal, so byte 0 prints as \000.
        if (unsigned != 92 && unsigned != 34)
        {
          if (unsigned < 32 || unsigned >= 127)
          {
            out.append(String.format("\\%03o", Integer.valueOf(unsigned)));
            continue;
          }
        }
        else
        {
          out.append('\\');
        }
        out.append((char) unsigned);
      }
      out.append('"');
    }
    else
    {
      out.append(value);
    }
    out.append("\n");
  }

  /**
   * Returns a copy of the array without the given elements.
   */
  public static <T> T[] removeAll(T[] array, T... toRemove)
  {
    if (array == null)
    {
      return null;
    }
    // With nothing to remove, a plain copy is returned, so callers always get an array they can
    // change without touching the input.
    if (toRemove.length == 0)
    {
      return Arrays.copyOf(array, array.length);
    }
    // The result's element type comes from the varargs array's component type, not from array, so
    // the returned array has the type of toRemove.
    Object[] result = (Object[]) Array.newInstance(toRemove.getClass().getComponentType(), array.length);
    int count = 0;
    // A single element is compared directly and several go through arrayContains; every matching
    // occurrence is dropped, so removing "a" from [a, b, a] gives [b].
    if (toRemove.length == 1)
    {
      for (T element : array)
      {
        if (!objectsEqual(toRemove[0], element))
        {
          result[count] = element;
          count++;
        }
      }
    }
    else
    {
      for (T element : array)
      {
        if (!arrayContains(toRemove, element))
        {
          result[count] = element;
          count++;
        }
      }
    }
    if (result == null)
    {
      return null;
    }
    // The result is trimmed to count only when something was removed.
    return count != result.length ? (T[]) Arrays.copyOf(result, count) : (T[]) result;
  }

  /**
   * Linear scan with objectsEqual, so a null value finds a null element; index -1 marks "not
   * found".
   */
  public static <T> boolean arrayContains(T[] array, T value)
  {
    int length = array.length;
    int index = 0;
    while (true)
    {
      if (index >= length)
      {
        index = -1;
        break;
      }
      if (objectsEqual(array[index], value))
      {
        break;
      }
      index++;
    }
    return index >= 0;
  }

  /**
   * Restores the last selected view from the stored app state, or goes to the default activity.
   */
  public static void restoreAppState(Context context)
  {
    // Reads the JSON written by storeAppState, expected as {"version":"2.0","selectedView":NAME}.
    // Key order is fixed: version must come first and selectedView second, or the default activity
    // starts.
    String appState = SessionState.getCommunicator().getModel().getAppState();
    TbLog.logInfo("retrieved appState: " + appState);
    // An empty state, as when no screen was ever stored, goes straight to the default activity.
    if (appState.isEmpty())
    {
      TbLog.logInfo("Empty appState, go to default activity.");
      startDefaultActivity(context);
      return;
    }
    StringReader stringReader = new StringReader(appState);
    JsonReader jsonReader = new JsonReader(stringReader);
    try
    {
      jsonReader.beginObject();
      if (!jsonReader.nextName().equals("version"))
      {
        TbLog.logError("First key is not \"version\".");
        startDefaultActivity(context);
      }
      else if (!jsonReader.nextString().equals("2.0"))
      {
        // Any version other than 2.0 is not read further; the default activity starts instead.
        TbLog.logWarning("Stored app state is not for version 2.0.");
        startDefaultActivity(context);
      }
      else if (!jsonReader.nextName().equals("selectedView"))
      {
        TbLog.logError("Second key is not \"selectedView\".");
        startDefaultActivity(context);
      }
      else
      {
        String selected = jsonReader.nextString();
        ListType selectedView = null;
        // Names must match what storeAppState writes from ListType.toString().
        switch (selected)
        {
          case "CARD_READER":
            selectedView = ListType.CARD_READER;
            break;
          case "LIST_ACCOUNT":
            selectedView = ListType.LIST_ACCOUNT;
            break;
          case "LIST_SIGN":
            selectedView = ListType.LIST_SIGN;
            break;
          case "LIST_SEND":
            selectedView = ListType.LIST_SEND;
            break;
          case "LIST_TRANSMITTED":
            selectedView = ListType.LIST_TRANSMITTED;
            break;
          case "LIST_VEU":
            selectedView = ListType.LIST_VEU;
            break;
          case "MORE_MENU":
            selectedView = ListType.MORE_MENU;
            break;
          case "DASHBOARD":
            selectedView = ListType.DASHBOARD;
            break;
          // Names not listed here, including the marked list types that startSelectedView handles,
          // leave selectedView null.
          default:
            break;
        }
        if (selectedView != null)
        {
          startSelectedView(context, selectedView);
        }
        else
        {
          TbLog.logError("Could not determine where to go, so go to default activity. (selectedView=\""
              + selected + "\")");
          startDefaultActivity(context);
        }
      }
      // What a branch above left unread (a value, further keys) is skipped, so that endObject
      // does not fail after a screen was started.
      while (jsonReader.hasNext())
      {
        jsonReader.skipValue();
      }
      jsonReader.endObject();
      jsonReader.close();
      stringReader.close();
    }
    catch (Exception e)
    {
      // Any parse error, such as a missing key or a value of the wrong token type, logs the
      // message and starts the default activity.
      TbLog.logError(StringConcat.startBuilder("Go to default activity because of exception: ").append(e.getMessage())
          .toString());
      startDefaultActivity(context);
      TbLog.logException(e);
    }
  }

  public static void startDefaultActivity(Context context)
  {
    Intent intent;
    // MOBILE_SIGNATURE mode opens the card-reader payment screen and every other mode opens the
    // dashboard; FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
    if (SessionState.getCommunicator().getModel().getAppMode() == Tembanking.AppMode.MOBILE_SIGNATURE)
    {
      intent = new Intent(context, PhysicalPaymentActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.CARD_READER);
    }
    else
    {
      intent = new Intent(context, DashboardActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  public static void startSelectedView(Context context, ListType selectedView)
  {
    Intent intent;
    Intent topIntent;
    Intent parentIntent;
    TaskStackBuilder stackBuilder;
    // Most views start one activity with FLAG_ACTIVITY_NEW_TASK; the two marked list types build a
    // two-level back stack instead, so going back from the card-reader screen returns to the
    // matching list.
    switch (selectedView)
    {
      case CARD_READER:
        intent = new Intent(context, PhysicalPaymentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.CARD_READER);
        break;
      case LIST_ACCOUNT:
        intent = new Intent(context, AccountListListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        break;
      case LIST_SIGN:
        intent = new Intent(context, PaymentListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("paymentListMode", PaymentListActivity.ListMode.SIGN);
        break;
      case LIST_SEND:
        intent = new Intent(context, PaymentListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("paymentListMode", PaymentListActivity.ListMode.SEND);
        break;
      case LIST_TRANSMITTED:
        intent = new Intent(context, PaymentListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("paymentListMode", PaymentListActivity.ListMode.TRANSMITTED);
        break;
      case LIST_VEU:
        intent = new Intent(context, BankParameterListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        break;
      case LIST_SIGN_MARKED:
        // In MOBILE_SIGNATURE mode the marked sign list falls back to the plain card-reader
        // screen, with no list beneath it.
        if (SessionState.getCommunicator().getModel().getAppMode() == Tembanking.AppMode.MOBILE_SIGNATURE)
        {
          intent = new Intent(context, PhysicalPaymentActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.CARD_READER);
          break;
        }
        topIntent = new Intent(context, PhysicalPaymentActivity.class);
        topIntent.putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER);
        parentIntent = new Intent(context, PaymentListActivity.class);
        parentIntent.putExtra("paymentListMode", PaymentListActivity.ListMode.SIGN);
        // TaskStackBuilder starts the intents in the order added, parent first, so the card reader
        // ends on top with the list below it.
        stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(parentIntent);
        stackBuilder.addNextIntent(topIntent);
        stackBuilder.startActivities();
        return;
      case LIST_VEU_MARKED:
        topIntent = new Intent(context, PhysicalPaymentActivity.class);
        topIntent.putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER);
        parentIntent = new Intent(context, BankParameterListActivity.class);
        stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(parentIntent);
        stackBuilder.addNextIntent(topIntent);
        stackBuilder.startActivities();
        return;
      case MORE_MENU:
        intent = new Intent(context, MoreMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        break;
      case DASHBOARD:
        intent = new Intent(context, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        break;
      // Unhandled values are logged and fall back to startDefaultActivity, so some screen is still
      // started.
      default:
        TbLog.logError(StringConcat.startBuilder("Unhandled selected view \"").append(selectedView.toString())
            .append("\". Go to default activity.").toString());
        startDefaultActivity(context);
        return;
    }
    context.startActivity(intent);
  }

  /**
   * Writes {"version":"2.0","selectedView":NAME} with NAME from selectedView.toString() and saves
   * it in the model; restoreAppState reads the same two keys in this order.
   */
  public static void storeAppState(ListType selectedView)
  {
    StringWriter stringWriter = new StringWriter();
    JsonWriter jsonWriter = new JsonWriter(stringWriter);
    try
    {
      jsonWriter.beginObject();
      jsonWriter.name("version").value("2.0");
      jsonWriter.name("selectedView").value(selectedView.toString());
      jsonWriter.endObject();
      jsonWriter.close();
      stringWriter.close();
      String appState = stringWriter.toString();
      TbLog.logDebug("stored appState: " + appState);
      // Exceptions from building, setting or saving the state are logged and not rethrown to the
      // caller.
      SessionState.getCommunicator().getModel().setAppState(appState);
      SessionState.getCommunicator().getModel().save();
    }
    catch (Exception e)
    {
      TbLog.logError(StringConcat.startBuilder("Exception: ").append(e.getMessage()).toString());
      TbLog.logException(e);
    }
  }
}
