/*
 * Stand-in for Java 8's sun.reflect.ConstantPool: only getSize(), read from the class file
 * (constant_pool_count, the big-endian u2 after the magic number and the two version numbers).
 */
package sun.reflect;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConstantPool
{
    private final Class<?> owner;

    public ConstantPool(final Class<?> owner)
    {
        this.owner = owner;
    }

    public int getSize()
    {
        final String resource = owner.getName().substring(owner.getName().lastIndexOf('.') + 1) + ".class";
        try (InputStream in = owner.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("no class file for " + owner.getName());
            }
            final DataInputStream data = new DataInputStream(in);
            data.readInt();
            data.readUnsignedShort();
            data.readUnsignedShort();
            return data.readUnsignedShort();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
