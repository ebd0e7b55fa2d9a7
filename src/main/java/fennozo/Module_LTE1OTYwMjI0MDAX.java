/*
 * Checks that a private-application OAuth credential reaches the expected organisation. run signs
 * a GET to the organisation endpoint with RSA-SHA1, reads the whole response body, and returns
 * "Success." when the body holds a Name element equal to the organisationName property, otherwise
 * "Incorrect Organisation.". Its inputs are script properties resolved through the Binding:
 * consumerKey, consumerSecret, privateKeyFieldName and an fmpro object that supplies the key
 * bytes. Every dynamic call goes through a shared CallSite array whose slot numbers are fixed by
 * _fillCallSiteNames, while the _get...Class helpers load classes lazily into static fields.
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

public class Module_LTE1OTYwMjI0MDAX extends Script {

    private static ClassInfo $staticClassInfo;
    /**
     * When true, run takes its second comparison branch, which dispatches through call sites 28 to
     * 31 instead of 32 to 35.
     */
    public static transient boolean __$stMC;
    public static long __timeStamp = 1342058223116L;
    public static long __timeStamp__239_neverHappen1342058223116 = 0L;
    /**
     * Held softly so the garbage collector may drop the call-site array under memory pressure;
     * _getCallSiteArray rebuilds it whenever the reference or its referent is null.
     */
    private static SoftReference __$callSiteArray;

    static {
        // Runs once at class load, so the call-site reference starts cleared and the first real
        // use builds a fresh array.
        __$swapInit();
    }

    public Module_LTE1OTYwMjI0MDAX() {
        _getCallSiteArray();
    }

    /**
     * The binding is stored through the Script superclass's setBinding, which is what lets later
     * property reads such as consumerKey resolve to binding variables.
     */
    public Module_LTE1OTYwMjI0MDAX(Binding context) {
        _getCallSiteArray();
        try {
            ScriptBytecodeAdapter.invokeMethodOnSuperN(_getScriptClass(), this, "setBinding", new Object[] { context });
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Call site 0 is runScript on InvokerHelper, which creates an instance of this class with the
     * command-line arguments and calls its run method.
     */
    public static void main(String... args) {
        CallSite[] callSites = _getCallSiteArray();
        try {
            callSites[0].call(_getInvokerHelperClass(), _getModuleClass(), args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Object run() {
        try {
            String url = "https://api.xero.com/api.xro/2.0/Organisation";
            String result = "";
            OAuthConsumer consumer = null;
            String privateKey = null;
            InputStream responseStream = null;
            OAuthMessage response = null;
            CallSite[] callSites = _getCallSiteArray();
            // The consumer is built with only the consumerKey property; callback URL, consumer
            // secret and service provider are passed as null because the request is signed with
            // the RSA private key rather than a shared secret.
            consumer = (OAuthConsumer) ScriptBytecodeAdapter.castToType(callSites[1].callConstructor(
                    _getOauthConsumerClass(), null, callSites[2].callGroovyObjectGetProperty(this), null,
                    null), _getOauthConsumerClass());
            // Base64 of the key stored in the FileMaker container field named by privateKeyFieldName
            privateKey = ((String) ScriptBytecodeAdapter.castToType((callSites[3].call(_getBase64Class(),
                    callSites[4].call(callSites[5].call(callSites[6]
                            .callGroovyObjectGetProperty(this), callSites[7].callGroovyObjectGetProperty(this)))))
                    , _getStringClass()));

            // Stores the Base64 key text on the consumer under the RSA_SHA1 class's PRIVATE_KEY
            // property name, where the RSA-SHA1 signer looks for it.
            callSites[8].call(consumer, callSites[9].callGetProperty(_getRsaSha1Class()), privateKey);
            // Selects RSA-SHA1 as the signature method; without this the consumer carries no
            // signature method and the key set above is not used.
            callSites[10].call(consumer, callSites[11].callGetProperty(_getOauthClass()),
                    callSites[12].callGetProperty(_getOauthClass()));

            OAuthAccessor accessor = (OAuthAccessor) ScriptBytecodeAdapter.castToType((callSites[13].callConstructor(
                    _getOauthAccessorClass(), consumer)), _getOauthAccessorClass());

            // The access token is set to the consumerKey value itself, so no token request or user
            // authorisation step takes place before the call.
            ScriptBytecodeAdapter.setProperty(callSites[14].callGroovyObjectGetProperty(this), null, accessor,
                    "accessToken");
            // The token secret is taken from the consumerSecret property.
            ScriptBytecodeAdapter.setProperty(callSites[15].callGroovyObjectGetProperty(this), null, accessor,
                    "tokenSecret");

            // The client sends requests through a URLConnectionClient, so the HTTP transfer uses
            // the JDK's own URL connection support.
            OAuthClient client = (OAuthClient) ScriptBytecodeAdapter.castToType(
                    (callSites[16].callConstructor(_getOauthClientClass(), callSites[17]
                            .callConstructor(_getUrlConnectionClientClass()))), _getOauthClientClass());

            // A null parameter collection means no extra query or form parameters; only the OAuth
            // parameters from the accessor are signed and sent.
            response = (OAuthMessage) ScriptBytecodeAdapter.castToType(
                    (callSites[18].call(client, accessor, "GET", url, null)), _getOauthMessageClass());
            responseStream = (InputStream) ScriptBytecodeAdapter.castToType(
                    (callSites[19].call(response)), _getInputStreamClass());

            ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) ScriptBytecodeAdapter.castToType(
                    (callSites[20].callConstructor(_getByteArrayOutputStreamClass())),
                    _getByteArrayOutputStreamClass());

            try {
                try {
                    // The body is copied in 4096-byte chunks so any response length fits, with the
                    // ByteArrayOutputStream growing as needed.
                    byte[] buffer = new byte[4096];

                    while (true) {
                        int n = DefaultTypeTransformation.intUnbox(callSites[21].call(responseStream, buffer));
                        // The loop ends only on a negative count, which read returns at end of
                        // stream; a zero count writes nothing and reads again.
                        if (ScriptBytecodeAdapter.compareLessThan(DefaultTypeTransformation.box(n),
                                DefaultTypeTransformation.box(0)))
                            break;

                        // Only the first n bytes are written, because a short read leaves stale
                        // bytes from earlier chunks in the rest of the buffer.
                        callSites[22].call(byteArrayOutputStream, buffer,
                                DefaultTypeTransformation.box(0), DefaultTypeTransformation.box(n));
                    }

                    byte[] output = (byte[]) ScriptBytecodeAdapter.castToType(
                            (callSites[23].call(byteArrayOutputStream)), _getByteArrayClass());
                    // Decoded as UTF-8, the API's encoding, whatever the platform default.
                    result = ((String) ScriptBytecodeAdapter
                            .castToType((callSites[24].callConstructor(_getStringClass(), output, "UTF-8")), _getStringClass()));
                } catch (Exception e) {
                    // Failures while reading or decoding the body are thrown, like failures from
                    // the request itself.
                    throw rethrow(e);
                }
            } finally {
                // The body stream is closed on every path, including when reading or decoding
                // throws, before the exception leaves run.
                callSites[25].call(responseStream);
            }

            // Both branches perform the same test and give the same result; the first is taken
            // only when integer and boolean operations and the standard meta-class are unmodified
            // and __$stMC is false.
            if (BytecodeInterface8.isOrigInt() && BytecodeInterface8.isOrigZ() && !__$stMC && !BytecodeInterface8.disabledStandardMetaClass()) {
                // The body is searched for "<Name>" + organisationName + "</Name>"; for
                // organisationName "Acme", a body containing "<Name>Acme</Name>" at index 240
                // gives 240 > 0 and "Success.". Not found gives -1, and a match at index 0 also
                // fails because the test is strictly greater than zero.
                if (ScriptBytecodeAdapter.compareGreaterThan(callSites[32].call(result, callSites[33]
                    .call(callSites[34].call("<Name>", callSites[35].callGroovyObjectGetProperty(this)), "</Name>")),
                DefaultTypeTransformation.box(0)))
                result = "Success.";
                else {
                    result = "Incorrect Organisation.";
                }

            }else{
                if (ScriptBytecodeAdapter.compareGreaterThan(callSites[28].call(result, callSites[29]
                    .call(callSites[30].call("<Name>", callSites[31].callGroovyObjectGetProperty(this)), "</Name>")),
                DefaultTypeTransformation.box(0)))
                result = "Success.";
                else {
                    result = "Incorrect Organisation.";
                }
            }

            // Only the verdict string is returned; the response body read above is discarded once
            // the search is done.
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Dispatches a dynamic method call by name on this script.
    public Object this$dist$invoke$3(String name, Object args) {
        // Wrapping name in a GString with empty surrounding strings turns it into a plain String;
        // the args value is spread at position 0, so a list or array becomes separate arguments.
        _getCallSiteArray();
        try {
            return ScriptBytecodeAdapter.invokeMethodOnCurrentN(_getModuleClass(), this,
                    (String) ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[] { name }, new String[] { "", "" }),
                            _getStringClass()),
                    ScriptBytecodeAdapter.despreadList(new Object[0], new Object[] { args }, new int[] { 0 }));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Sets a field by name on this script.
    public void this$dist$set$3(String name, Object value) {
        // The value is written to the field named by name on this instance through the Groovy
        // runtime.
        _getCallSiteArray();
        try {
            ScriptBytecodeAdapter.setGroovyObjectField(value, _getModuleClass(), this,
                    (String) ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[] { name }, new String[] { "", "" }),
                            _getStringClass()));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Reads a field by name from this script.
    public Object this$dist$get$3(String name) {
        // Reads the named field through the Groovy runtime and returns its value as-is.
        _getCallSiteArray();
        try {
            return ScriptBytecodeAdapter.getGroovyObjectField(_getModuleClass(), this,
                    (String) ScriptBytecodeAdapter.castToType(new GStringImpl(new Object[] { name }, new String[] { "", "" }),
                            _getStringClass()));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Subclasses get a meta-class built by initMetaClass; for this exact class the ClassInfo is
     * looked up once and kept in $staticClassInfo.
     */
    protected MetaClass $getStaticMetaClass() {
        if (getClass() != _getModuleClass())
            return ScriptBytecodeAdapter.initMetaClass(this);

        ClassInfo info = $staticClassInfo;
        if (info == null)
            $staticClassInfo = info = ClassInfo.getClassInfo(getClass());
        return info.getMetaClass();
    }

    /**
     * Building the array and then dropping the reference leaves __$callSiteArray null, so the next
     * _getCallSiteArray call creates a new array.
     */
    public static void __$swapInit() {
        _getCallSiteArray();
        __$callSiteArray = null;
    }

    /**
     * These super$ methods each forward straight to the superclass method of the same name, giving
     * the Groovy runtime a way to reach inherited behaviour past any override in this class.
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
     * clone, wait, finalize and the File-taking run and evaluate declare checked exceptions, which
     * are passed on unchecked through rethrow.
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

    /**
     * Index i names the method or property that call site i dispatches, and "<$constructor$>"
     * marks a constructor call; run depends on these exact slots, so changing an index changes
     * which operation its code performs.
     */
    private static void _fillCallSiteNames(String[] names) {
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
        names[19] = "getBodyAsStream";
        names[20] = "<$constructor$>";
        names[21] = "read";
        names[22] = "write";
        names[23] = "toByteArray";
        names[24] = "<$constructor$>";
        names[25] = "close";
        names[26] = "close";
        names[27] = "close";
        names[28] = "indexOf";
        names[29] = "plus";
        names[30] = "plus";
        names[31] = "organisationName";
        names[32] = "indexOf";
        names[33] = "plus";
        names[34] = "plus";
        names[35] = "organisationName";
    }

    /**
     * Returns the cached array when the soft reference still holds it; otherwise it creates one
     * from the 36 names and wraps it in a new soft reference.
     */
    private static CallSite[] _getCallSiteArray() {
        CallSiteArray array;
        if (((__$callSiteArray == null)
                || ((array = (CallSiteArray) __$callSiteArray.get()) == null))) {
            array = _createCallSiteArray();
            __$callSiteArray = new SoftReference(array);
        }
        return array.array;
    }

    /**
     * Each _get...Class helper loads its class by name on first use and caches it in the matching
     * static field, so later calls skip the lookup.
     */
    private static Class _getRsaSha1Class() {
        Class<?> cls;
        if ((cls = rsaSha1Class) == null)
            return (cls = (rsaSha1Class = _loadclass("net.oauth.signature.RSA_SHA1")));
        return cls;
    }

    private static CallSiteArray _createCallSiteArray() {
        // The length must cover the highest slot filled by _fillCallSiteNames, which is 35.
        String[] names = new String[36];
        _fillCallSiteNames(names);
        return new CallSiteArray(_getModuleClass(), names);
    }

    private static Class _getModuleClass() {
        Class<?> cls;
        if ((cls = moduleClass) == null)
            return (cls = (moduleClass = _loadclass("fennozo.Module_LTE1OTYwMjI0MDAX")));
        return cls;
    }

    private static Class _getScriptClass() {
        Class<?> cls;
        if ((cls = scriptClass) == null)
            return (cls = (scriptClass = _loadclass("groovy.lang.Script")));
        return cls;
    }

    private static Class _getOauthClientClass() {
        Class<?> cls;
        if ((cls = oauthClientClass) == null)
            return (cls = (oauthClientClass = _loadclass("net.oauth.client.OAuthClient")));
        return cls;
    }

    private static Class _getOauthClass() {
        Class<?> cls;
        if ((cls = oauthClass) == null)
            return (cls = (oauthClass = _loadclass("net.oauth.OAuth")));
        return cls;
    }

    private static Class _getByteArrayOutputStreamClass() {
        Class<?> cls;
        if ((cls = byteArrayOutputStreamClass) == null)
            return (cls = (byteArrayOutputStreamClass = _loadclass(
                    "java.io.ByteArrayOutputStream")));
        return cls;
    }

    private static Class _getByteArrayClass() {
        Class<?> cls;
        if ((cls = byteArrayClass) == null)
            return (cls = (byteArrayClass = _loadclass("[B")));
        return cls;
    }

    private static Class _getStringClass() {
        Class<?> cls;
        if ((cls = stringClass) == null)
            return (cls = (stringClass = _loadclass("java.lang.String")));
        return cls;
    }

    private static Class _getOauthConsumerClass() {
        Class<?> cls;
        if ((cls = oauthConsumerClass) == null)
            return (cls = (oauthConsumerClass = _loadclass("net.oauth.OAuthConsumer")));
        return cls;
    }

    private static Class _getOauthMessageClass() {
        Class<?> cls;
        if ((cls = oauthMessageClass) == null)
            return (cls = (oauthMessageClass = _loadclass("net.oauth.OAuthMessage")));
        return cls;
    }

    private static Class _getOauthAccessorClass() {
        Class<?> cls;
        if ((cls = oauthAccessorClass) == null)
            return (cls = (oauthAccessorClass = _loadclass("net.oauth.OAuthAccessor")));
        return cls;
    }

    private static Class _getUrlConnectionClientClass() {
        Class<?> cls;
        if ((cls = urlConnectionClientClass) == null)
            return (cls = (urlConnectionClientClass = _loadclass(
                    "net.oauth.client.URLConnectionClient")));
        return cls;
    }

    private static Class _getInvokerHelperClass() {
        Class<?> cls;
        if ((cls = invokerHelperClass) == null)
            return (cls = (invokerHelperClass = _loadclass(
                    "org.codehaus.groovy.runtime.InvokerHelper")));
        return cls;
    }

    private static Class _getBase64Class() {
        Class<?> cls;
        if ((cls = base64Class) == null)
            return (cls = (base64Class = _loadclass(
                    "org.apache.commons.codec.binary.Base64")));
        return cls;
    }

    private static Class _getInputStreamClass() {
        Class<?> cls;
        if ((cls = inputStreamClass) == null)
            return (cls = (inputStreamClass = _loadclass("java.io.InputStream")));
        return cls;
    }

    /**
     * Class.forName resolves the name through the caller's class loader; a missing class becomes
     * NoClassDefFoundError, so callers need not handle a checked exception.
     */
    static Class _loadclass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged,
        // checked or not; the declared return type lets callers write "throw rethrow(t)" so the
        // compiler sees that the path ends.
        throw (T) thrown;
    }

    /**
     * Lazily filled caches for the _get...Class helpers; each stays null until its getter first
     * runs.
     */
    private static Class rsaSha1Class;
    private static Class moduleClass;
    private static Class scriptClass;
    private static Class oauthClientClass;
    private static Class oauthClass;
    private static Class byteArrayOutputStreamClass;
    private static Class byteArrayClass;
    private static Class stringClass;
    private static Class oauthConsumerClass;
    private static Class oauthMessageClass;
    private static Class oauthAccessorClass;
    private static Class urlConnectionClientClass;
    private static Class invokerHelperClass;
    private static Class base64Class;
    private static Class inputStreamClass;
}
