/*
 * Runs as a script that fetches one resource with an OAuth GET signed by RSA-SHA1 and returns the
 * response body as a String. run() reads the consumer key and secret, endpoint, kp, fmpro and
 * privateKeyFieldName as script properties, which Script looks up in its binding. It
 * Base64-encodes the key bytes read through fmpro, signs and sends the request with an
 * OAuthClient, then drains the body into memory. Every dynamic call goes through one slot of a
 * shared, softly held CallSite array whose names table is indexed by slot number. Class objects
 * are resolved lazily into static fields through class$.
 */
package fennozo;

import groovy.lang.Binding;
import groovy.lang.MetaClass;
import groovy.lang.Script;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.client.OAuthClient;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.BytecodeInterface8;
import org.codehaus.groovy.runtime.GStringImpl;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

public class Module_LTY0MTY0MTY4 extends Script  {
	
	/**
	 * Cached ClassInfo for this exact class; filled on the first $getStaticMetaClass call and
	 * reused afterwards.
	 */
	private static ClassInfo staticClassInfo;
	
	/**
	 * While true, run() takes its else branch, which uses slots 18 to 24 instead of 25 to 31; both
	 * branches build the same request.
	 */
	public static transient boolean	__$stMC;
	
	public static long __timeStamp = 1342058223048L;
	
	public static long __timeStamp__239_neverHappen1342058223048 = 0L;
	
	/**
	 * Soft reference, so the garbage collector may clear the array under memory pressure;
	 * $getCallSiteArray then rebuilds it from the names table.
	 */
	private static java.lang.ref.SoftReference $callSiteArray;
	
	/**
	 * Each of these fields starts null and is set by its $get$ accessor on first use, so a null
	 * only means the lookup has not happened yet.
	 */
	private static Class $class$net$oauth$signature$RSA_SHA1;
	private static Class $class$groovy$lang$Script;
	private static Class $class$net$oauth$client$OAuthClient;
	private static Class $class$fennozo$Module_LTY0MTY0MTY4;
	private static Class $class$net$oauth$OAuth;
	private static Class $class$java$io$ByteArrayOutputStream;
	private static Class array$$class$byte;
	private static Class $class$java$lang$String;
	private static Class $class$net$oauth$OAuthConsumer;
	private static Class $class$net$oauth$OAuthMessage;
	private static Class $class$net$oauth$OAuthAccessor;
	private static Class $class$net$oauth$client$URLConnectionClient;
	private static Class $class$org$codehaus$groovy$runtime$InvokerHelper;
	private static Class $class$org$apache$commons$codec$binary$Base64;
	private static Class $class$java$io$InputStream;
	
	static {
	    // Creates the call-site array once and drops it again, so the first real call rebuilds it
	    // fresh.
	    __$swapInit();
	}
	
	public static void main(String... args) {
	    try {
	      // Slot 0 is runScript on InvokerHelper, given this class and the command-line args,
	      // which creates an instance and runs it.
	      $getCallSiteArray()[0].call($get$$class$org$codehaus$groovy$runtime$InvokerHelper(), $get$$class$fennozo$Module_LTY0MTY0MTY4(), args);
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public  Module_LTY0MTY0MTY4() {
	    $getCallSiteArray();
	}
	
	public  Module_LTY0MTY0MTY4(Binding context) {
	    $getCallSiteArray();
	    try {
	      // Setting the binding through the inherited setBinding is what makes consumerKey,
	      // endpoint and the other properties resolvable in run().
	      ScriptBytecodeAdapter.invokeMethodOnSuperN($get$$class$groovy$lang$Script(), this, "setBinding", new Object[]{context});
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public Object run() {
	  try {
	    CallSite[] sites = $getCallSiteArray();
	    String endPointUrl = "https://api.xero.com/api.xro/2.0/";
	
	    String result = "";
	
	    // Builds OAuthConsumer(callbackURL, consumerKey, consumerSecret, serviceProvider) with
	    // only the key set; the secret is not needed for RSA-SHA1 signing.
	    OAuthConsumer consumer = (OAuthConsumer)ScriptBytecodeAdapter.castToType(sites[1].callConstructor($get$$class$net$oauth$OAuthConsumer(), null, sites[2].callGroovyObjectGetProperty(this), null, null), $get$$class$net$oauth$OAuthConsumer());
	
	    // Trace: fmpro.getContainerStream(privateKeyFieldName) gives an object whose getBytes()
	    // result goes to Base64.encodeBase64String, so the key reaches the consumer as Base64
	    // text, not raw bytes.
	    String privateKey = (String)ScriptBytecodeAdapter.castToType(sites[3].call($get$$class$org$apache$commons$codec$binary$Base64(), sites[4].call(sites[5].call(sites[6].callGroovyObjectGetProperty(this), sites[7].callGroovyObjectGetProperty(this)))), $get$$class$java$lang$String());
	
	    // Stores the key under RSA_SHA1.PRIVATE_KEY, the property the RSA-SHA1 signer reads from
	    // the consumer; the next line selects that signature method.
	    sites[8].call(consumer, sites[9].callGetProperty($get$$class$net$oauth$signature$RSA_SHA1()), privateKey);
	    sites[10].call(consumer, sites[11].callGetProperty($get$$class$net$oauth$OAuth()), sites[12].callGetProperty($get$$class$net$oauth$OAuth()));
	
	    // the consumer key and secret double as access token and token secret
	    OAuthAccessor accessor = (OAuthAccessor)ScriptBytecodeAdapter.castToType(sites[13].callConstructor($get$$class$net$oauth$OAuthAccessor(), consumer), $get$$class$net$oauth$OAuthAccessor());
	    // setProperty takes the value first and the property name last, so this assigns
	    // consumerKey to accessor.accessToken.
	    ScriptBytecodeAdapter.setProperty(sites[14].callGroovyObjectGetProperty(this), null, accessor, "accessToken");
	    ScriptBytecodeAdapter.setProperty(sites[15].callGroovyObjectGetProperty(this), null, accessor, "tokenSecret");
	
	    // URLConnectionClient carries the HTTP exchange, and OAuthClient adds the OAuth signing on
	    // top.
	    OAuthClient client = (OAuthClient)ScriptBytecodeAdapter.castToType(sites[16].callConstructor($get$$class$net$oauth$client$OAuthClient(), sites[17].callConstructor($get$$class$net$oauth$client$URLConnectionClient())), $get$$class$net$oauth$client$OAuthClient());
	
	    OAuthMessage message = null ;
	
	    // Only the call-site slots differ between the two branches; the URL and the invoke call
	    // are identical.
	    if ((BytecodeInterface8.isOrigZ()) && (!__$stMC) && (!BytecodeInterface8.disabledStandardMetaClass()))
	    
	    {
	
	      // URL is base + endpoint, plus "/" + kp only when kp is non-null; with endpoint
	      // "Contacts" and kp "7" the path ends in "Contacts/7", and with kp null it ends in
	      // "Contacts".
	      message = (OAuthMessage)ScriptBytecodeAdapter.castToType(sites[25].call(client, accessor, "GET", sites[26].call(sites[27].call(endPointUrl, sites[28].callGroovyObjectGetProperty(this)), (ScriptBytecodeAdapter.compareEqual(sites[29].callGroovyObjectGetProperty(this), null)) ? "" : sites[30].call("/", sites[31].callGroovyObjectGetProperty(this))), null), $get$$class$net$oauth$OAuthMessage());
	
	    }
	    
	    else {
	    
	      message = (OAuthMessage)ScriptBytecodeAdapter.castToType(sites[18].call(client, accessor, "GET", sites[19].call(sites[20].call(endPointUrl, sites[21].callGroovyObjectGetProperty(this)), (ScriptBytecodeAdapter.compareEqual(sites[22].callGroovyObjectGetProperty(this), null)) ? "" : sites[23].call("/", sites[24].callGroovyObjectGetProperty(this))), null), $get$$class$net$oauth$OAuthMessage());
	
	    }
	
	
	
	    // The body stream belongs to this method from here on; each exit path below closes it
	    // once.
	    InputStream stream = (InputStream)ScriptBytecodeAdapter.castToType(sites[32].call(message), $get$$class$java$io$InputStream());
	    ByteArrayOutputStream baos = (ByteArrayOutputStream)ScriptBytecodeAdapter.castToType(sites[33].callConstructor($get$$class$java$io$ByteArrayOutputStream()), $get$$class$java$io$ByteArrayOutputStream());
	
	    Exception error = null;
	    try
	    {
	      try
	      { byte[] buf = new byte[4096];
	        while (true) {
	          // read returns -1 at end of stream; a return of 0 does not stop the loop, only a
	          // negative count does.
	          int n = DefaultTypeTransformation.intUnbox(sites[34].call(stream, buf));
	
	          if (ScriptBytecodeAdapter.compareLessThan(Integer.valueOf(n), Integer.valueOf(0)))
	            break;
	          // Writes just the n bytes filled by this read, so stale bytes left in buf from
	          // earlier reads never reach baos.
	          sites[35].call(baos, buf, Integer.valueOf(0), Integer.valueOf(n));
	        }
	
	        byte[] data = (byte[])ScriptBytecodeAdapter.castToType(sites[36].call(baos), $get$array$$class$byte());
	
	        // new String(byte[]) decodes with the platform default charset, so non-ASCII bodies
	        // depend on the JVM settings.
	        result = (String)ScriptBytecodeAdapter.castToType(sites[37].callConstructor($get$$class$java$lang$String(), data), $get$$class$java$lang$String());
	      }
	      catch (Exception ex)
	      {
	        // Only Exception subclasses are caught here; they are kept so the stream can be closed
	        // before the exception is returned as the value.
	        error = ex;
	      }
	    }
	    catch (Throwable t)
	    {
	      // Reached only for throwables that are not Exceptions, such as Errors; closes the stream
	      // and rethrows the same throwable.
	      sites[40].call(stream);
	      throw t;
	    }
	
	    // a failed read hands the exception back as the script's result
	    if (error != null) {
	      sites[38].call(stream);
	
	      return error;
	    }
	
	    sites[39].call(stream);
	
	    return result;
	  } catch (Throwable t) {
	    throw rethrow(t);
	  }
	  }
	
	/**
	 * Invokes a method on this script by name; the GString turns id into a String and despreadList
	 * spreads parameters into the argument list.
	 */
	public Object this$dist$invoke$3(String id, Object parameters) {
	    $getCallSiteArray();
	    try {
	      return ScriptBytecodeAdapter.invokeMethodOnCurrentN($get$$class$fennozo$Module_LTY0MTY0MTY4(), this, (String)ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[]{id}, new String[]{"", ""}), $get$$class$java$lang$String()), ScriptBytecodeAdapter.despreadList(new Object[0], new Object[]{parameters}, new int[]{0}));
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	/**
	 * Assigns value to the field named id on this object through the Groovy runtime.
	 */
	public void this$dist$set$3(String id, Object value) {
	    $getCallSiteArray();
	    try {
	      ScriptBytecodeAdapter.setGroovyObjectField(value, $get$$class$fennozo$Module_LTY0MTY0MTY4(), this, (String)ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[]{id}, new String[]{"", ""}), $get$$class$java$lang$String()));
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	/**
	 * Reads the field named id from this object through the Groovy runtime.
	 */
	public Object this$dist$get$3(String id) {
	    $getCallSiteArray();
	    try {
	      return ScriptBytecodeAdapter.getGroovyObjectField($get$$class$fennozo$Module_LTY0MTY0MTY4(), this, (String)ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[]{id}, new String[]{"", ""}), $get$$class$java$lang$String()));
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	protected MetaClass $getStaticMetaClass() {
	    // A subclass gets its own metaclass set up, so the cached ClassInfo below is only ever
	    // used for this exact class.
	    if (this.getClass() != $get$$class$fennozo$Module_LTY0MTY0MTY4()) {
	      return ScriptBytecodeAdapter.initMetaClass(this);
	    }
	
	    ClassInfo info = staticClassInfo;
	
	    // Checks the static field, not the local, so a ClassInfo cached by an earlier call is
	    // reused.
	    if (staticClassInfo == null)
	    info = staticClassInfo = ClassInfo.getClassInfo(this.getClass());
	
	    return (info
	      .getMetaClass());
	  }
	
	public static void __$swapInit() {
	    $getCallSiteArray(); $callSiteArray = null;
	  }
	
	/**
	 * Each super$ method calls only the inherited implementation of the same name, skipping any
	 * override in this class.
	 */
	public Object super$3$getProperty(String s) {
	    return super.getProperty(s);
	}
	
	public String super$1$toString() {
	    return super.toString();
	}
	
	public void super$3$setProperty(String s, Object o) {
	    super.setProperty(s, o);
	}
	
	public void super$1$notify() {
	    super.notify();
	}
	
	public void super$3$println() {
	    super.println();
	}
	
	public void super$1$notifyAll() {
	    super.notifyAll();
	}
	
	public void super$3$print(Object o) {
	    super.print(o);
	}
	
	public void super$3$printf(String s, Object[] os) {
	    super.printf(s, os);
	}
	
	/**
	 * Checked exceptions from the inherited call pass through rethrow unwrapped, as in every other
	 * try block here.
	 */
	public Object super$1$clone() {
	    try {
	      return super.clone();
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public Object super$3$evaluate(String s) {
	    return super.evaluate(s);
	}
	
	public void super$1$wait() {
	    try {
	      super.wait();
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public MetaClass super$2$getMetaClass() {
	    return super.getMetaClass();
	}
	
	public void super$1$wait(long l, int i) {
	    try {
	      super.wait(l, i);
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public void super$2$setMetaClass(MetaClass mc) {
	    super.setMetaClass(mc);
	}
	
	public Class super$1$getClass() {
	    return super.getClass();
	}
	
	public Binding super$3$getBinding() {
	    return super.getBinding();
	}
	
	public void super$1$finalize() {
	    try {
	      super.finalize();
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public void super$3$printf(String s, Object o) {
	    super.printf(s, o);
	}
	
	public void super$3$setBinding(Binding binding) {
	    super.setBinding(binding);
	}
	
	public void super$1$wait(long l) {
	    try {
	      super.wait(l);
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public void super$3$run(File file, String[] ss) {
	    try {
	      super.run(file, ss);
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public Object super$3$evaluate(File file) {
	    try {
	      return super.evaluate(file);
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	}
	
	public void super$3$println(Object o) {
	    super.println(o);
	}
	
	public boolean super$1$equals(Object o) {
	    return super.equals(o);
	}
	
	public Object super$3$invokeMethod(String s, Object o) {
	    return super.invokeMethod(s, o);
	}
	
	public int super$1$hashCode() {
	    return super.hashCode();
	}
	
	private static void $createCallSiteArray_1(String[] names)
	  {
	    // Each index here must match the sites[i] that uses it in run() and main, e.g. 34 is read
	    // and 35 is write; reordering sends calls to the wrong method.
	    names[0] = "runScript";
	
	    names[1] = "<$constructor$>";
	
	    names[2] = "consumerKey";
	
	    names[3] = "encodeBase64String";
	
	    names[4] = "getBytes";
	
	    names[5] = "getContainerStream";
	
	    names[6] = "fmpro";
	
	    names[7] = "privateKeyFieldName";
	
	    names[8] = "setProperty";
	
	    names[9] = "PRIVATE_KEY";
	
	    names[10] = "setProperty";
	
	    names[11] = "OAUTH_SIGNATURE_METHOD";
	
	    names[12] = "RSA_SHA1";
	
	    names[13] = "<$constructor$>";
	
	    names[14] = "consumerKey";
	
	    names[15] = "consumerSecret";
	
	    names[16] = "<$constructor$>";
	
	    names[17] = "<$constructor$>";
	
	    names[18] = "invoke";
	
	    names[19] = "plus";
	
	    names[20] = "plus";
	
	    names[21] = "endpoint";
	
	    names[22] = "kp";
	
	    names[23] = "plus";
	
	    names[24] = "kp";
	
	    names[25] = "invoke";
	
	    names[26] = "plus";
	
	    names[27] = "plus";
	
	    names[28] = "endpoint";
	
	    names[29] = "kp";
	
	    names[30] = "plus";
	
	    names[31] = "kp";
	
	    names[32] = "getBodyAsStream";
	
	    names[33] = "<$constructor$>";
	
	    names[34] = "read";
	
	    names[35] = "write";
	
	    names[36] = "toByteArray";
	
	    names[37] = "<$constructor$>";
	
	    names[38] = "close";
	
	    names[39] = "close";
	
	    names[40] = "close";
	  }
	
	private static CallSiteArray $createCallSiteArray()
	  {
	    // Size 41 covers indices 0 to 40, the highest slot used (the close in run's Throwable
	    // path).
	    String[] names = new String[41];
	    $createCallSiteArray_1(names);
	    return new CallSiteArray($get$$class$fennozo$Module_LTY0MTY0MTY4(), names);
	  }
	
	private static CallSite[] $getCallSiteArray()
	  {
	    CallSiteArray array;
	    // The assignment inside the condition reads the soft reference once, so a referent cleared
	    // between a check and a use cannot yield null.
	    if (($callSiteArray == null) || ((array = (CallSiteArray)$callSiteArray.get()) == null)) {
	      array = $createCallSiteArray();
	      $callSiteArray = new SoftReference(array);
	    }
	    return array.array;
	  }
	
	private static Class $get$$class$net$oauth$signature$RSA_SHA1()
	  {
	    Class cached = $class$net$oauth$signature$RSA_SHA1; if (cached != null) return cached; return $class$net$oauth$signature$RSA_SHA1 = class$("net.oauth.signature.RSA_SHA1");
	  }
	
	private static Class $get$$class$groovy$lang$Script()
	  {
	    Class cached = $class$groovy$lang$Script; if (cached != null) return cached; return $class$groovy$lang$Script = class$("groovy.lang.Script");
	  }
	
	private static Class $get$$class$net$oauth$client$OAuthClient()
	  {
	    Class cached = $class$net$oauth$client$OAuthClient; if (cached != null) return cached; return $class$net$oauth$client$OAuthClient = class$("net.oauth.client.OAuthClient");
	  }
	
	private static Class $get$$class$fennozo$Module_LTY0MTY0MTY4()
	  {
	    Class cached = $class$fennozo$Module_LTY0MTY0MTY4; if (cached != null) return cached; return $class$fennozo$Module_LTY0MTY0MTY4 = class$("fennozo.Module_LTY0MTY0MTY4");
	  }
	
	private static Class $get$$class$net$oauth$OAuth()
	  {
	    Class cached = $class$net$oauth$OAuth; if (cached != null) return cached; return $class$net$oauth$OAuth = class$("net.oauth.OAuth");
	  }
	
	private static Class $get$$class$java$io$ByteArrayOutputStream()
	  {
	    Class cached = $class$java$io$ByteArrayOutputStream; if (cached != null) return cached; return $class$java$io$ByteArrayOutputStream = class$("java.io.ByteArrayOutputStream");
	  }
	
	private static Class $get$array$$class$byte()
	  {
	    // "[B" is the JVM name for byte[], since Class.forName needs the binary array name.
	    Class cached = array$$class$byte; if (cached != null) return cached; return array$$class$byte = class$("[B");
	  }
	
	private static Class $get$$class$java$lang$String()
	  {
	    Class cached = $class$java$lang$String; if (cached != null) return cached; return $class$java$lang$String = class$("java.lang.String");
	  }
	
	private static Class $get$$class$net$oauth$OAuthConsumer()
	  {
	    Class cached = $class$net$oauth$OAuthConsumer; if (cached != null) return cached; return $class$net$oauth$OAuthConsumer = class$("net.oauth.OAuthConsumer");
	  }
	
	private static Class $get$$class$net$oauth$OAuthMessage()
	  {
	    Class cached = $class$net$oauth$OAuthMessage; if (cached != null) return cached; return $class$net$oauth$OAuthMessage = class$("net.oauth.OAuthMessage");
	  }
	
	private static Class $get$$class$net$oauth$OAuthAccessor()
	  {
	    Class cached = $class$net$oauth$OAuthAccessor; if (cached != null) return cached; return $class$net$oauth$OAuthAccessor = class$("net.oauth.OAuthAccessor");
	  }
	
	private static Class $get$$class$net$oauth$client$URLConnectionClient()
	  {
	    Class cached = $class$net$oauth$client$URLConnectionClient; if (cached != null) return cached; return $class$net$oauth$client$URLConnectionClient = class$("net.oauth.client.URLConnectionClient");
	  }
	
	private static Class $get$$class$org$codehaus$groovy$runtime$InvokerHelper()
	  {
	    Class cached = $class$org$codehaus$groovy$runtime$InvokerHelper; if (cached != null) return cached; return $class$org$codehaus$groovy$runtime$InvokerHelper = class$("org.codehaus.groovy.runtime.InvokerHelper");
	  }
	
	private static Class $get$$class$org$apache$commons$codec$binary$Base64()
	  {
	    Class cached = $class$org$apache$commons$codec$binary$Base64; if (cached != null) return cached; return $class$org$apache$commons$codec$binary$Base64 = class$("org.apache.commons.codec.binary.Base64");
	  }
	
	private static Class $get$$class$java$io$InputStream()
	  {
	    Class cached = $class$java$io$InputStream; if (cached != null) return cached; return $class$java$io$InputStream = class$("java.io.InputStream");
	  }
	
	static Class class$(String className)
	  {
	    try
	    {
	      return Class.forName(className);
	    }
	    catch (ClassNotFoundException ex)
	    {
	      // Turns the checked ClassNotFoundException into an unchecked error, so none of the $get$
	      // accessors has to declare it.
	      throw new NoClassDefFoundError(ex.getMessage());
	    }
	  }
	
	// rethrows any throwable without wrapping it or declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	  {
	    // The cast to T is erased, so it never fails and checked throwables escape undeclared;
	    // callers write throw rethrow(t) so the compiler sees that path end.
	    throw (T) thrown;
	  }
}
