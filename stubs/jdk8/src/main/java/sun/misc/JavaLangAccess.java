/*
 * Stand-in for Java 8's sun.misc.JavaLangAccess: only the member that the plug-in's decryptor threads call.
 */
package sun.misc;

import sun.reflect.ConstantPool;

public interface JavaLangAccess
{
    ConstantPool getConstantPool(Class<?> klass);
}
