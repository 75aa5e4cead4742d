/*
 * Wraps an SDK object that is loaded and called only through reflection, so callers reach its
 * serial, camera, printer, scanner and key-event methods without compiling against it. The
 * constructor loads the first entry class it finds and builds one instance, which every later call
 * shares. Each wrapper finds a public method by name and argument count, then invokes it.
 * Callbacks and listeners are bridged with dynamic proxies that pass the first argument to a
 * Consumer, serial settings in JSON are converted to whatever parameter type the SDK declares, and
 * toJsonValue turns results back into JSON-ready values.
 */
package com.elvano.smartscale.uniapp;

import android.content.Context;
import android.view.KeyEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmartScaleSdkAdapter {
  /**
   * Tried in this order, and the first class that loads is the one used.
   */
  private static final String[] SDK_CLASSES = {
    "com.elvano.smartscale.sdk.SmartScaleHardwareSdk",
    "com.elvano.smartscale.sdk.SmartScaleSdk"
  };

  /**
   * The order matters: it is the positional argument order for a seven-parameter config
   * constructor, and these names are both the JSON keys read and the public field names set.
   */
  private static final String[] CONFIG_FIELDS = {
    "endpointId",
    "baudRate",
    "dataBits",
    "stopBits",
    "parity",
    "flowControl",
    "protocol"
  };

  /**
   * The one SDK instance that every wrapper dispatches to.
   */
  private final Object sdk;

  SmartScaleSdkAdapter(Context context) throws Exception {
    Class<?> type = findSdkClass();
    sdk = instantiateSdk(type, context.getApplicationContext());
  }

  Object listSerialEndpoints() throws Exception { return invoke("listSerialEndpoints"); }
  Object closeSerial() throws Exception { return invoke("closeSerial"); }
  Object zero() throws Exception { return invoke("zero"); }
  Object tare() throws Exception { return invoke("tare"); }
  Object getSerialState() throws Exception { return invoke("getSerialState"); }

  /**
   * The parser is read from a static INSTANCE field. When getOk is false, the parse result itself
   * is returned so the caller sees the failure object, and sendRaw is never called.
   */
  Object sendHexCommand(String input) throws Exception {
    Class<?> parserType = Class.forName("com.elvano.smartscale.sdk.HexCommandParser");
    Object parser = parserType.getField("INSTANCE").get(null);
    Object parsed = parserType.getMethod("parse", String.class).invoke(parser, input);
    if (!(Boolean) parsed.getClass().getMethod("getOk").invoke(parsed)) return parsed;
    Object bytes = parsed.getClass().getMethod("getData").invoke(parsed);
    return invoke("sendRaw", bytes);
  }

  Object listCameras() throws Exception { return invoke("listCameras"); }
  Object stopPreview() throws Exception { return invoke("stopPreview"); }
  Object getCameraState() throws Exception { return invoke("getCameraState"); }

  Object listPrinters() throws Exception { return invoke("listPrinters"); }
  Object disconnectPrinter() throws Exception { return invoke("disconnectPrinter"); }
  Object printTestPage() throws Exception { return invoke("printTestPage"); }
  Object getPrinterState() throws Exception { return invoke("getPrinterState"); }

  Object listScannerDevices() throws Exception { return invoke("listScannerDevices"); }
  Object resetScanner() throws Exception { return invoke("resetScanner"); }
  Object release() throws Exception { return invoke("release"); }
  /**
   * The event travels as the single varargs element, so a one-parameter handleKeyEvent is looked
   * up.
   */
  Object handleKeyEvent(KeyEvent event) throws Exception { return invoke("handleKeyEvent", event); }

  void connectPrinter(String id, Consumer<Object> callback) throws Exception {
    Method method = findMethod("connectPrinter", 2);
    // The callback interface type is taken from the SDK's declared second parameter, so the proxy
    // matches whatever function type the SDK uses.
    method.invoke(sdk, id, functionCallback(method.getParameterTypes()[1], callback));
  }

  void requestUsbSerialPermission(String endpointId, Consumer<Object> callback) throws Exception {
    Method method = findMethod("requestUsbSerialPermission", 2);
    method.invoke(sdk, endpointId, functionCallback(method.getParameterTypes()[1], callback));
  }

  void startPreview(String cameraId, Object previewTarget, Object lifecycleOwner, Consumer<Object> callback) throws Exception {
    Method method = findMethod("startPreview", 4);
    // Here the callback is the fourth parameter, so its type is read from index 3.
    method.invoke(sdk, cameraId, previewTarget, lifecycleOwner, functionCallback(method.getParameterTypes()[3], callback));
  }

  void capturePhoto(boolean includeBase64, Consumer<Object> callback) throws Exception {
    Method method = findMethod("capturePhoto", 2);
    // The primitive flag is boxed here, and Method.invoke unboxes it for a boolean parameter.
    method.invoke(sdk, includeBase64, functionCallback(method.getParameterTypes()[1], callback));
  }

  void capturePhotoStandalone(String cameraId, boolean includeBase64, Consumer<Object> callback) throws Exception {
    Method method = findMethod("capturePhotoStandalone", 3);
    method.invoke(sdk, cameraId, includeBase64, functionCallback(method.getParameterTypes()[2], callback));
  }

  Object openSerial(JSONObject config) throws Exception {
    Method method = findMethod("openSerial", 1);
    // Whether the JSON goes in as-is, as a Map or as a built object depends on the declared
    // parameter type.
    Object argument = convertConfig(config, method.getParameterTypes()[0]);
    return method.invoke(sdk, argument);
  }

  void setListener(String setter, Consumer<Object> consumer) throws Exception {
    Method method = findMethod(setter, 1);
    Class<?> listenerType = method.getParameterTypes()[0];
    if (!listenerType.isInterface()) throw new IllegalStateException(setter + " listener is not an interface");
    // Methods declared on Object, such as hashCode or equals, are not forwarded and get default
    // values. Any other listener method with at least one argument hands only its first argument
    // to the consumer.
    Object proxy = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, (target, called, args) -> {
      if (called.getDeclaringClass() != Object.class && args != null && args.length > 0) consumer.accept(args[0]);
      return defaultValue(called.getReturnType());
    });
    method.invoke(sdk, proxy);
  }

  private static Object functionCallback(Class<?> functionType, Consumer<Object> consumer) {
    if (!functionType.isInterface()) throw new IllegalStateException("SDK callback is not a Kotlin Function1");
    return Proxy.newProxyInstance(functionType.getClassLoader(), new Class<?>[]{functionType}, (target, called, args) -> {
      // Only a one-argument invoke reaches the consumer, which matches the shape of a Kotlin
      // Function1.
      if (called.getName().equals("invoke") && args != null && args.length == 1) consumer.accept(args[0]);
      // The check compares type names, so a declared Unit return gets Unit.INSTANCE. An erased
      // Object return falls through to defaultValue and yields null.
      if (called.getReturnType().getName().equals("kotlin.Unit")) return Unit.INSTANCE;
      return defaultValue(called.getReturnType());
    });
  }

  private Object invoke(String name, Object... args) throws Exception {
    Method method = findMethod(name, args.length);
    return method.invoke(sdk, args);
  }

  private Method findMethod(String name, int arity) throws NoSuchMethodException {
    // getMethods returns no defined order, so when two public methods share a name and parameter
    // count, either one may be picked.
    for (Method method : sdk.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == arity) return method;
    }
    throw new NoSuchMethodException(sdk.getClass().getName() + "." + name + "/" + arity);
  }

  private static Class<?> findSdkClass() throws ClassNotFoundException {
    for (String name : SDK_CLASSES) {
      // A missing class is swallowed so the next name can be tried. Only after every name fails is
      // the exception below thrown.
      try { return Class.forName(name); } catch (ClassNotFoundException ignored) {}
    }
    throw new ClassNotFoundException("smartscale-hardware-sdk 1.0.0 entry class not found");
  }

  /**
   * Tried in order: a one-argument constructor taking a Context type, then a static
   * create(Context), then a public no-arg constructor. If none of these exists, the
   * NoSuchMethodException from getConstructor propagates.
   */
  private static Object instantiateSdk(Class<?> type, Context context) throws Exception {
    for (Constructor<?> constructor : type.getConstructors()) {
      if (constructor.getParameterCount() == 1 && Context.class.isAssignableFrom(constructor.getParameterTypes()[0])) {
        return constructor.newInstance(context);
      }
    }
    try {
      // The null receiver means create must be static.
      return type.getMethod("create", Context.class).invoke(null, context);
    } catch (NoSuchMethodException ignored) {
      return type.getConstructor().newInstance();
    }
  }

  private static Object convertConfig(JSONObject json, Class<?> type) throws Exception {
    if (type == JSONObject.class) return json;
    if (Map.class.isAssignableFrom(type)) return jsonToMap(json);
    // The first public constructor with exactly seven parameters is used, with its arguments
    // filled in CONFIG_FIELDS order. A missing key becomes null, which newInstance rejects for a
    // primitive parameter.
    for (Constructor<?> constructor : type.getConstructors()) {
      if (constructor.getParameterCount() != CONFIG_FIELDS.length) continue;
      Object[] values = new Object[CONFIG_FIELDS.length];
      Class<?>[] parameterTypes = constructor.getParameterTypes();
      for (int index = 0; index < values.length; index++) {
        values[index] = coerce(json.opt(CONFIG_FIELDS[index]), parameterTypes[index]);
      }
      return constructor.newInstance(values);
    }

    // The fallback needs a public no-arg constructor. Each public field named in CONFIG_FIELDS is
    // set, and fields the type lacks are skipped.
    Object instance = type.getConstructor().newInstance();
    for (String name : CONFIG_FIELDS) {
      try {
        Field field = type.getField(name);
        field.set(instance, coerce(json.opt(name), field.getType()));
      } catch (NoSuchFieldException ignored) {}
    }
    return instance;
  }

  private static Object coerce(Object value, Class<?> type) {
    // Numbers are narrowed or widened by target type; for example, an Integer 9600 for a long
    // parameter becomes 9600L. A non-Number value for a numeric type throws ClassCastException.
    if (value == null || value == JSONObject.NULL) return null;
    if (type.isInstance(value)) return value;
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (type == long.class || type == Long.class) return ((Number) value).longValue();
    if (type == float.class || type == Float.class) return ((Number) value).floatValue();
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    // A string becomes true only when it reads "true" in any case; anything else becomes false.
    if (type == boolean.class || type == Boolean.class) return value instanceof Boolean ? value : Boolean.parseBoolean(String.valueOf(value));
    // The value must match a constant name exactly, or Enum.valueOf throws
    // IllegalArgumentException.
    if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, String.valueOf(value));
    return String.valueOf(value);
  }

  /**
   * Proxy handlers use this because returning null for a primitive return type would throw when it
   * is unboxed.
   */
  private static Object defaultValue(Class<?> type) {
    if (!type.isPrimitive()) return null;
    if (type == boolean.class) return false;
    if (type == char.class) return '\0';
    return 0;
  }

  /**
   * Converts values recursively, so nested maps, collections, arrays and beans all become JSON
   * structures.
   */
  static Object toJsonValue(Object value) {
    if (value == null) return JSONObject.NULL;
    if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
    if (value instanceof Enum) return ((Enum<?>) value).name();
    if (value instanceof Map) {
      JSONObject out = new JSONObject();
      ((Map<?, ?>) value).forEach((key, entryValue) -> {
        // Keys are turned into strings, and an entry whose put fails is dropped without any error.
        try { out.put(String.valueOf(key), toJsonValue(entryValue)); } catch (Exception ignored) {}
      });
      return out;
    }
    if (value instanceof Collection) {
      JSONArray out = new JSONArray();
      for (Object item : (Collection<?>) value) out.put(toJsonValue(item));
      return out;
    }
    // Array reflection also covers primitive arrays; for example, byte[]{1, 2} becomes [1,2].
    if (value.getClass().isArray()) {
      JSONArray out = new JSONArray();
      for (int i = 0; i < Array.getLength(value); i++) out.put(toJsonValue(Array.get(value, i)));
      return out;
    }
    // Any other object becomes a JSON object with one entry for each public, non-static,
    // zero-argument get or is method. A getter that throws is left out.
    JSONObject out = new JSONObject();
    for (Method method : value.getClass().getMethods()) {
      if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
      String name = propertyName(method.getName());
      if (name == null || name.equals("class")) continue;
      try { out.put(name, toJsonValue(method.invoke(value))); } catch (Exception ignored) {}
    }
    return out;
  }

  private static String propertyName(String method) {
    // For example, getWeight gives "weight" and isStable gives "stable", while a method named just
    // "get" or "is" returns null and is skipped.
    if (method.startsWith("get") && method.length() > 3) return Character.toLowerCase(method.charAt(3)) + method.substring(4);
    if (method.startsWith("is") && method.length() > 2) return Character.toLowerCase(method.charAt(2)) + method.substring(3);
    return null;
  }

  private static Map<String, Object> jsonToMap(JSONObject json) {
    Map<String, Object> out = new LinkedHashMap<>();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Values are kept as raw JSON values, so nested JSONObject and JSONArray entries stay
      // unconverted.
      out.put(key, json.opt(key));
    }
    return out;
  }
}
