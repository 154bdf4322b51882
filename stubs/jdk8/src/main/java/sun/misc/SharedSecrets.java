/*
 * Stand-in for Java 8's sun.misc.SharedSecrets, which later JDKs no longer offer.
 * Only the member that the plug-in's decryptor threads call.
 */
package sun.misc;

import sun.reflect.ConstantPool;

public class SharedSecrets
{
    private static final JavaLangAccess javaLangAccess = ConstantPool::new;

    public static JavaLangAccess getJavaLangAccess()
    {
        return javaLangAccess;
    }
}
