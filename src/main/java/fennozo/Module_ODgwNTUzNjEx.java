/*
 * Signs and posts XML data over OAuth 1.0 with RSA-SHA1 as a Groovy Script whose inputs are
 * binding variables. run() reads consumerKey, consumerSecret, endpoint, kp, data, fmpro and
 * privateKeyFieldName as script properties, builds the private key from a container stream fetched
 * through fmpro, and sends one POST through an OAuthClient. It returns the string "Success." or
 * the caught exception object, so callers must check the result's type rather than catch. Dynamic
 * calls in run() and main go through a lazily built, softly held call-site array whose slot order
 * is fixed by $createCallSiteArray_1, and library classes are looked up by name and cached in
 * static fields.
 */
package fennozo;

import groovy.lang.Binding;
import groovy.lang.MetaClass;
import groovy.lang.Script;

import java.io.File;
import java.lang.ref.SoftReference;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.client.OAuthClient;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.BytecodeInterface8;
import org.codehaus.groovy.runtime.GStringImpl;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;

/**
 * Extends Script so that property reads inside run() fall back to the variables of the Binding set
 * on this instance.
 */
public class Module_ODgwNTUzNjEx extends Script {

    static {
        // __$swapInit builds the call-site array and then drops the reference, so the first real
        // use rebuilds it.
        __$swapInit();
    }

    public Module_ODgwNTUzNjEx(Binding binding) {
        callSiteArray();
        try {
            // Sets the binding through the superclass, so every property run() reads, such as
            // consumerKey or data, resolves to a variable of this binding.
            ScriptBytecodeAdapter.invokeMethodOnSuperN(getScriptClass(), this, "setBinding", new Object[]{binding});
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public Module_ODgwNTUzNjEx() {
       callSiteArray();
    }

    public static void main(String... args) {
       try {
          // Slot 0 is runScript on InvokerHelper, which creates an instance of this class for the
          // given args and runs it.
          callSiteArray()[0].call(getInvokerHelperClass(), getModuleClass(), args);
       } catch (Throwable e) {
          throw rethrow(e);
       }
    }

    public Object run() {
        CallSite[] sites = callSiteArray();
        // The endpoint property is appended to this base with no separator added, so it must carry
        // its own path text.
        String endPointUrl = "https://api.xero.com/api.xro/2.0/";

         try {
            try {
               // Arguments are callback URL, consumer key, consumer secret and service provider;
               // only the key is given, since signing uses the private key set below.
               OAuthConsumer consumer = (OAuthConsumer)ScriptBytecodeAdapter.castToType(sites[1].callConstructor(getOAuthConsumerClass(), null, sites[2].callGroovyObjectGetProperty(this), null, null), getOAuthConsumerClass());
               // The key string is the Base64 encoding of the bytes of whatever getContainerStream
               // returns for fmpro and the value of privateKeyFieldName.
               String privateKey = (String)ScriptBytecodeAdapter.castToType(sites[3].call(getBase64Class(), sites[4].call(sites[5].call(sites[6].callGroovyObjectGetProperty(this), sites[7].callGroovyObjectGetProperty(this)))), getStringClass());
               // The key is stored as a consumer property under RSA_SHA1.PRIVATE_KEY, where the
               // RSA-SHA1 signer looks for it.
               sites[8].call(consumer, sites[9].callGetProperty(getRsaSha1Class()), privateKey);
               // Selects RSA-SHA1 as the signature method; this has to be set on the consumer
               // before the accessor is built and the request is signed.
               sites[10].call(consumer, sites[11].callGetProperty(getOAuthClass()), sites[12].callGetProperty(getOAuthClass()));
               OAuthAccessor accessor = (OAuthAccessor)ScriptBytecodeAdapter.castToType(sites[13].callConstructor(getOAuthAccessorClass(), consumer), getOAuthAccessorClass());
               // The consumer key and secret double as the access token pair
               ScriptBytecodeAdapter.setProperty(sites[14].callGroovyObjectGetProperty(this), null, accessor, "accessToken");
               ScriptBytecodeAdapter.setProperty(sites[15].callGroovyObjectGetProperty(this), null, accessor, "tokenSecret");
               // URLConnectionClient is the HTTP transport that OAuthClient sends the signed
               // request through.
               OAuthClient client = (OAuthClient)ScriptBytecodeAdapter.castToType(sites[16].callConstructor(getOAuthClientClass(), sites[17].callConstructor(getUrlConnectionClientClass())), getOAuthClientClass());
               // The returned message is never read; only whether invoke throws decides the
               // result.
               OAuthMessage message = null;
               // Both branches post the data to endpoint (+ "/" + kp when set)
               if(BytecodeInterface8.isOrigZ() && !__$stMC && !BytecodeInterface8.disabledStandardMetaClass()) {
                  // Taken when meta-class behaviour is standard and uses slots 27 to 35. With
                  // endpoint "Invoices" and kp "42" the URL is the base plus "Invoices/42"; with
                  // kp null it is the base plus "Invoices". The data goes as one parameter named
                  // xml, built with OAuth.newList.
                  message = (OAuthMessage)ScriptBytecodeAdapter.castToType(sites[27].call(client, accessor, "POST", sites[28].call(sites[29].call(endPointUrl, sites[30].callGroovyObjectGetProperty(this)), ScriptBytecodeAdapter.compareEqual(sites[31].callGroovyObjectGetProperty(this), null) ? "" : sites[32].call("/", sites[33].callGroovyObjectGetProperty(this))), sites[34].call(getOAuthClass(), "xml", sites[35].callGroovyObjectGetProperty(this))), getOAuthMessageClass());
               } else {
                  // Same request through slots 18 to 26, used when the meta-class has been
                  // changed; these slots must keep the names listed for them.
                  message = (OAuthMessage)ScriptBytecodeAdapter.castToType(sites[18].call(client, accessor, "POST", sites[19].call(sites[20].call(endPointUrl, sites[21].callGroovyObjectGetProperty(this)), ScriptBytecodeAdapter.compareEqual(sites[22].callGroovyObjectGetProperty(this), null) ? "" : sites[23].call("/", sites[24].callGroovyObjectGetProperty(this))), sites[25].call(getOAuthClass(), "xml", sites[26].callGroovyObjectGetProperty(this))), getOAuthMessageClass());
               }

               // Reached whenever invoke returns without throwing; the response content is not
               // checked.
               return "Success.";
            } catch (OAuthProblemException e) {
               // A protocol problem, such as a rejected signature, comes back as the result object
               // instead of propagating.
               return e;
            } catch (Exception e) {
               // Any other Exception is returned the same way; Errors skip both catches and reach
               // the outer one.
               return e;
            }
         } catch (Throwable e) {
            throw rethrow(e);
         }
    }

   public Object this$dist$invoke$3(String name, Object args) {
      callSiteArray();
      try {
         // The GString of the name between two empty strings renders to just the name;
         // despreadList spreads args so a list or array becomes separate arguments.
         return ScriptBytecodeAdapter.invokeMethodOnCurrentN(getModuleClass(), this, (String)ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[]{name}, new String[]{"", ""}), getStringClass()), ScriptBytecodeAdapter.despreadList(new Object[0], new Object[]{args}, new int[]{0}));
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public void this$dist$set$3(String name, Object value) {
      callSiteArray();
      try {
         // Sets the named field on this object, with the name rendered from a GString as in the
         // invoke method.
         ScriptBytecodeAdapter.setGroovyObjectField(value, getModuleClass(), this, (String)ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[]{name}, new String[]{"", ""}), getStringClass()));
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public Object this$dist$get$3(String name) {
      callSiteArray();
      try {
         return ScriptBytecodeAdapter.getGroovyObjectField(getModuleClass(), this, (String)ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[]{name}, new String[]{"", ""}), getStringClass()));
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   protected MetaClass $getStaticMetaClass() {
      // A subclass gets its own meta-class initialised; only this exact class uses the cached
      // ClassInfo.
      if(this.getClass() != getModuleClass()) {
         return ScriptBytecodeAdapter.initMetaClass(this);
      } else {
         ClassInfo info = staticClassInfo;
         // ClassInfo is looked up once and kept in staticClassInfo for later calls.
         if(info == null) {
            staticClassInfo = info = ClassInfo.getClassInfo(this.getClass());
         }

         return info.getMetaClass();
      }
   }

   private static ClassInfo staticClassInfo;
   /**
    * Read by run() to choose between its two call-site branches.
    */
   public static transient boolean __$stMC;
   public static long __timeStamp = 1342058223087L;
   public static long __timeStamp__239_neverHappen1342058223087 = 0L;
   /**
    * A SoftReference lets the collector reclaim the call sites under memory pressure;
    * callSiteArray rebuilds them when that has happened.
    */
   private static SoftReference $callSiteArray;
   private static Class rsaSha1Class;
   private static Class scriptClass;
   private static Class oauthClientClass;
   private static Class oauthClass;
   private static Class invokerHelperClass;
   private static Class stringClass;
   private static Class base64Class;
   private static Class oauthConsumerClass;
   private static Class oauthMessageClass;
   private static Class moduleClass;
   private static Class urlConnectionClientClass;
   private static Class oauthAccessorClass;

   public static void __$swapInit() {
      callSiteArray();
      // Clears the reference right after building, so the next callSiteArray call creates a fresh
      // array.
      $callSiteArray = null;
   }

   /**
    * The super$ methods forward straight to the superclass implementation, giving the dynamic
    * runtime a by-name way to reach super behaviour.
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
    * Object.clone declares a checked exception; it is passed on unchecked through rethrow.
    */
   public Object super$1$clone() {
      try {
         return super.clone();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public Object super$3$evaluate(String s) {
      return super.evaluate(s);
   }

   public void super$1$wait() {
      try {
         super.wait();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public MetaClass super$2$getMetaClass() {
      return super.getMetaClass();
   }

   public void super$1$wait(long l, int i) {
      try {
         super.wait(l, i);
      } catch (Throwable e) {
         throw rethrow(e);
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
      } catch (Throwable e) {
         throw rethrow(e);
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
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public void super$3$run(File file, String[] ss) {
      try {
         super.run(file, ss);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public Object super$3$evaluate(File file) {
      try {
         return super.evaluate(file);
      } catch (Throwable e) {
         throw rethrow(e);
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

   /**
    * Each index must match the sites[] index used in main and run; for example names[21] is
    * "endpoint", which sites[21] reads as a property.
    */
   private static void $createCallSiteArray_1(String[] names) {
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
      names[25] = "newList";
      names[26] = "data";
      names[27] = "invoke";
      names[28] = "plus";
      names[29] = "plus";
      names[30] = "endpoint";
      names[31] = "kp";
      names[32] = "plus";
      names[33] = "kp";
      names[34] = "newList";
      names[35] = "data";
   }

   private static CallSiteArray createCallSiteArray() {
      // 36 entries cover slots 0 to 35, the highest index used in run().
      String[] names = new String[36];
      $createCallSiteArray_1(names);
      return new CallSiteArray(getModuleClass(), names);
   }

   private static CallSite[] callSiteArray() {
      CallSiteArray array;
      // Rebuilds when the array was never built or the soft reference was cleared; the assignment
      // inside the condition keeps the live array for the return.
      if($callSiteArray == null || (array = (CallSiteArray)$callSiteArray.get()) == null) {
         array = createCallSiteArray();
         $callSiteArray = new SoftReference(array);
      }
      // Returns the raw CallSite slots that callers index by the positions fixed in
      // $createCallSiteArray_1.
      return array.array;
   }

   /**
    * The get*Class methods share one pattern: the first call resolves the class by name through
    * classForName, and later calls return the cached field.
    */
   private static Class getRsaSha1Class() {
      Class cls = rsaSha1Class;
      if(cls == null) {
         cls = rsaSha1Class = classForName("net.oauth.signature.RSA_SHA1");
      }
      return cls;
   }

   private static Class getScriptClass() {
      Class cls = scriptClass;
      if(cls == null) {
         cls = scriptClass = classForName("groovy.lang.Script");
      }
      return cls;
   }

   private static Class getOAuthClientClass() {
      Class cls = oauthClientClass;
      if(cls == null) {
         cls = oauthClientClass = classForName("net.oauth.client.OAuthClient");
      }
      return cls;
   }

   private static Class getOAuthClass() {
      Class cls = oauthClass;
      if(cls == null) {
         cls = oauthClass = classForName("net.oauth.OAuth");
      }
      return cls;
   }

   private static Class getInvokerHelperClass() {
      Class cls = invokerHelperClass;
      if(cls == null) {
         cls = invokerHelperClass = classForName("org.codehaus.groovy.runtime.InvokerHelper");
      }
      return cls;
   }

   private static Class getStringClass() {
      Class cls = stringClass;
      if(cls == null) {
         cls = stringClass = classForName("java.lang.String");
      }
      return cls;
   }

   private static Class getBase64Class() {
      Class cls = base64Class;
      if(cls == null) {
         cls = base64Class = classForName("org.apache.commons.codec.binary.Base64");
      }
      return cls;
   }

   private static Class getOAuthConsumerClass() {
      Class cls = oauthConsumerClass;
      if(cls == null) {
         cls = oauthConsumerClass = classForName("net.oauth.OAuthConsumer");
      }
      return cls;
   }

   private static Class getOAuthMessageClass() {
      Class cls = oauthMessageClass;
      if(cls == null) {
         cls = oauthMessageClass = classForName("net.oauth.OAuthMessage");
      }
      return cls;
   }

   private static Class getModuleClass() {
      Class cls = moduleClass;
      if(cls == null) {
         cls = moduleClass = classForName("fennozo.Module_ODgwNTUzNjEx");
      }
      return cls;
   }

   private static Class getUrlConnectionClientClass() {
      Class cls = urlConnectionClientClass;
      if(cls == null) {
         cls = urlConnectionClientClass = classForName("net.oauth.client.URLConnectionClient");
      }
      return cls;
   }

   private static Class getOAuthAccessorClass() {
      Class cls = oauthAccessorClass;
      if(cls == null) {
         cls = oauthAccessorClass = classForName("net.oauth.OAuthAccessor");
      }
      return cls;
   }

   /**
    * A missing class becomes a NoClassDefFoundError with the same message, so callers need no
    * checked-exception handling.
    */
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // Rethrows any throwable unchecked, so checked ones pass through methods that don't declare them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased and never checked, so the original throwable is thrown unchanged;
      // the RuntimeException return type lets callers write throw rethrow(e) so every path visibly
      // ends.
      throw (T) thrown;
   }

}
