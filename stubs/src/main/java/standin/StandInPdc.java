// Stand-in server: the persistent data container of items, entities and players (org.bukkit.persistence.PersistentDataContainer).
package standin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInPdc implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException(value.getClass().getSimpleName() + " is not a " + type.getComplexType().getSimpleName());
        }
        // The value is stored as given, without the toPrimitive conversion Bukkit applies. So for
        // a type whose primitive and complex classes differ, such as BOOLEAN (Byte and Boolean),
        // has returns false and get throws here, where Bukkit would give back the Boolean.
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value at " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    public StandInPdc copy() {
        StandInPdc copy = new StandInPdc();
        copy.values.putAll(values);
        return copy;
    }

    void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey().getNamespace());
            out.writeUTF(e.getKey().getKey());
            Object v = e.getValue();
            if (v instanceof Byte b) {
                out.writeByte('B');
                out.writeByte(b);
            } else if (v instanceof Integer i) {
                out.writeByte('I');
                out.writeInt(i);
            } else if (v instanceof Double d) {
                out.writeByte('D');
                out.writeDouble(d);
            } else {
                out.writeByte('S');
                out.writeUTF((String) v);
            }
        }
    }

    static StandInPdc read(DataInput in) throws IOException {
        StandInPdc pdc = new StandInPdc();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NamespacedKey key = new NamespacedKey(in.readUTF(), in.readUTF());
            char tag = (char) in.readByte();
            Object value = switch (tag) {
                case 'B' -> in.readByte();
                case 'I' -> in.readInt();
                case 'D' -> in.readDouble();
                case 'S' -> in.readUTF();
                default -> throw new IOException("unknown data tag " + tag);
            };
            pdc.values.put(key, value);
        }
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPdc other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
