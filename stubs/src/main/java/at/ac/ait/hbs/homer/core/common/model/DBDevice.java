// Stand-in for the HOMER platform's DBDevice: the members this bundle calls and what the host stand-in
// needs to create one.
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;

import java.util.EnumMap;
import java.util.Map;

public class DBDevice {

    private final Integer id;
    private final DeviceType type;
    private final DeviceProtocol protocol;
    private final Map<MetaKey, String> metaValues = new EnumMap<>(MetaKey.class);

    public DBDevice(Integer id, DeviceType type, DeviceProtocol protocol) {
        this.id = id;
        this.type = type;
        this.protocol = protocol;
    }

    public Integer getId() {
        return id;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceProtocol getProtocol() {
        return protocol;
    }

    public void setMetaValue(MetaKey key, String value) {
        metaValues.put(key, value);
    }

    public boolean hasMetaValue(MetaKey key) {
        return metaValues.get(key) != null;
    }

    /**
     * The stored value parsed as a Long, or null when there is none.
     */
    public Long getLongMetaValue(MetaKey key) {
        String value = metaValues.get(key);
        return value == null ? null : Long.valueOf(value.trim());
    }

    public boolean isType(DeviceType deviceType) {
        return type == deviceType;
    }

    public boolean isCategoryType(DeviceCategoryType categoryType) {
        return type != null && type.getCategoryType() == categoryType;
    }

    @Override
    public String toString() {
        return "DBDevice[id=" + id + ", type=" + type + ", protocol=" + protocol + ", meta=" + metaValues + "]";
    }
}
