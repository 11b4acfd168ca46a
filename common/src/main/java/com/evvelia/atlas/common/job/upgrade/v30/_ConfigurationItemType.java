/*
 * Defines the fixed catalogue of configuration item types, where each constant bundles a short
 * key, a lookup name, an i18n root, listing REST properties, optional single-item REST properties,
 * an optional display name, view and filter flags and the parameter types it carries. Callers
 * resolve a constant from text either by key through getByKey, which throws an unchecked exception
 * on a miss, or by name through getByName, which throws the checked D42Exception. isLegalName
 * turns the name lookup into a boolean. getCollectableCITypes filters the constants by their REST
 * properties once and then serves the cached, read-only result on every later call.
 */
package com.evvelia.atlas.common.job.upgrade.v30;

import com.evvelia.atlas.common.model.core.schema.ConfigurationItemDisplayName;
import com.evvelia.atlas.common.util.D42Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each constant passes its arguments by position: key, name, i18n root, listing REST properties,
 * single-item REST properties or null, display name or null, view flag, filter flag, parameter
 * array, and for one constant a required-parameter array. Keys and names must stay distinct even
 * when case is ignored, because both lookups return the first match in declaration order.
 */
public enum _ConfigurationItemType implements KeyContaining {
    /**
     * BUILDING is the only constant whose single-item request type is URL_ARRAY_OBJECT. It passes
     * a collection argument, while most constants use URL_SINGLE with no extra argument.
     */
    BUILDING("B", "building", "com.evvelia.atlas.core.type.building",
             new ConfigurationItemRestProperties("/api/1.0/buildings/", "buildings", "building_id"),
             new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_ARRAY_OBJECT, "buildings"),
             ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
             new _ParameterType[] {
                     _ParameterType.ADDRESS,
                     _ParameterType.CONTACT_NAME,
                     _ParameterType.CONTACT_PHONE,
                     _ParameterType.NAME,
                     _ParameterType.NOTES,
                     _ParameterType.CUSTOM_FIELD
             }),
    ROOM("RM", "room", "com.evvelia.atlas.core.type.room",
         new ConfigurationItemRestProperties("/api/1.0/rooms/", "rooms", "room_id"),
         new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
         ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
         new _ParameterType[] {
                 _ParameterType.BUILDING,
                 _ParameterType.NAME,
                 _ParameterType.NOTES,
                 _ParameterType.CUSTOM_FIELD
         }),
    /**
     * The listing path and collection name are passed through exactly as written. Here the
     * collection is "Devices", capitalised, unlike the lower-case collections of the other
     * constants.
     */
    DEVICE("D", "device", "com.evvelia.atlas.core.type.device",
           new ConfigurationItemRestProperties("/api/1.0/devices/all/", "Devices", "device_id"),
           new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
           ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
           new _ParameterType[] {
                   _ParameterType.NAME,
                   _ParameterType.LAST_UPDATED,
                   _ParameterType.ASSET_NO,
                   _ParameterType.SERIAL_NO,
                   _ParameterType.HARDWARE_MODEL,
                   _ParameterType.SERVICE_LEVEL,
                   _ParameterType.BUILDING,
                   _ParameterType.ROOM,
                   _ParameterType.CUSTOMER,
                   _ParameterType.MANUFACTURER,
                   _ParameterType.RACK,
                   _ParameterType.TYPE,
                   _ParameterType.UUID,
                   _ParameterType.VIRTUAL_HOST_NAME,
                   _ParameterType.TAG,
                   _ParameterType.CUSTOM_FIELD
           }),
    RACK("R", "rack", "com.evvelia.atlas.core.type.rack",
         new ConfigurationItemRestProperties("/api/1.0/racks/", "racks", "rack_id"),
         new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
         ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
         new _ParameterType[] {
                 _ParameterType.NAME,
                 _ParameterType.BUILDING,
                 _ParameterType.ROOM,
                 _ParameterType.ASSET_NO,
                 _ParameterType.AVAILIBLE_UNITS,
                 _ParameterType.FIRST_NUMBER,
                 _ParameterType.MANUFACTURER,
                 _ParameterType.NOTES,
                 _ParameterType.NUMBER_BETWEEN_UNITS,
                 _ParameterType.NUMBERING_STARTS_FROM_BOTTOM,
                 _ParameterType.ROW,
                 _ParameterType.SIZE,
                 _ParameterType.CUSTOM_FIELD
         }),
    PDU("U", "pdu", "com.evvelia.atlas.core.type.pdu",
        new ConfigurationItemRestProperties("/api/1.0/pdus/", "pdus", "pdu_id"),
        new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
        ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
        new _ParameterType[] {
                _ParameterType.NAME,
                _ParameterType.BUILDING,
                _ParameterType.ROOM,
                _ParameterType.RACK,
                _ParameterType.TYPE,
                _ParameterType.PDU_MODEL,
                _ParameterType.NOTES
        }),
    /**
     * A null single-item properties argument makes getConfigurationItemSingleRestProperties return
     * null for this constant. Eight constants do this: PDU_MODEL, PART_MODEL, SERVICE, HARDWARE,
     * OPERAING_SYSTEM, TELCO_CIRCUIT, VENDOR and CUSTOM_FIELD.
     */
    PDU_MODEL("UM", "pdu_model", "com.evvelia.atlas.core.type.pdumodel",
              new ConfigurationItemRestProperties("/api/1.0/pdu_models/", "pdu_models", "pdu_model_id"),
              null,
              ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
              new _ParameterType[] {_ParameterType.NAME,
                      _ParameterType.DEPTH,
                      _ParameterType.DESCRIPTION,
                      _ParameterType.MANUFACTURER,
                      _ParameterType.NOTES,
                      _ParameterType.SIZE,
                      _ParameterType.TYPE}),
    /**
     * PART_MODEL passes null for both the single-item properties and the display name, so both
     * getters return null for it.
     */
    PART_MODEL("PM", "partmodel", "com.evvelia.atlas.core.type.partmodel",
               new ConfigurationItemRestProperties("/api/1.0/partmodels/", "partmodels", "partmodel_id"),
               null,
               null, true, true,
               new _ParameterType[] {
                       _ParameterType.NAME,
                       _ParameterType.TYPE
               }),
    /**
     * PART is the only constant using PARAMETER_ARRAY, and it passes both a collection name and an
     * id field to the single-item properties.
     */
    PART("P", "part", "com.evvelia.atlas.core.type.part",
         new ConfigurationItemRestProperties("/api/1.0/parts/", "parts", "part_id"),
         new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.PARAMETER_ARRAY,
                                                   "parts",
                                                   "part_id"),
         null, true, true,
         new _ParameterType[] {
                 _ParameterType.DESCRIPTION,
                 _ParameterType.ASSIGNMENT,
                 _ParameterType.ASSET_NO,
                 _ParameterType.COUNT,
                 _ParameterType.PART_MODEL
         }),
    ASSET("A", "asset", "com.evvelia.atlas.core.type.asset",
          new ConfigurationItemRestProperties("/api/1.0/assets/", "assets", "asset_id"),
          new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
          ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
          new _ParameterType[] {
                  _ParameterType.NAME,
                  _ParameterType.ASSET_NO,
                  _ParameterType.SERIAL_NO,
                  _ParameterType.SERVICE_LEVEL,
                  _ParameterType.TYPE,
                  _ParameterType.DEPTH,
                  _ParameterType.BUILDING,
                  _ParameterType.ROOM,
                  _ParameterType.RACK,
                  _ParameterType.ROW,
                  _ParameterType.SIZE,
                  _ParameterType.NOTES,
                  _ParameterType.TAG,
                  _ParameterType.CUSTOM_FIELD
          }),
    /**
     * Key "SN" and name "vlan" resolve to this constant, so getByKey("sn") and getByName("VLAN")
     * both return VLAN. Its listing path and collection refer to subnets.
     */
    VLAN("SN", "vlan", "com.evvelia.atlas.core.type.vlan",
         new ConfigurationItemRestProperties("/api/1.0/subnets", "subnets", "subnet_id"),
         new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
         ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
         new _ParameterType[] {
                 _ParameterType.NAME,
                 _ParameterType.NETWORK,
                 _ParameterType.MASK_BITS,
                 _ParameterType.VRF_GROUP,
                 _ParameterType.VLAN,
                 _ParameterType.CUSTOMER
         }),
    /**
     * IP uses "id" as its id field and an embedded-object single request keyed by "ip". It also
     * passes a null display name.
     */
    IP("IP", "ip", "com.evvelia.atlas.core.type.ip",
       new ConfigurationItemRestProperties("/api/1.0/ips", "ips", "id"),
       new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_EMBEDDED_OBJECT,
                                                 "ip"),
       null, true, true,
       new _ParameterType[] {
               _ParameterType.IP_STRING,
               _ParameterType.DEVICE,
               _ParameterType.LAST_UPDATED,
               _ParameterType.NOTES,
               _ParameterType.SUBNET,
               _ParameterType.TYPE
       }),
    /**
     * APPLICATION_COMPONENT carries a single parameter type, NAME.
     */
    APPLICATION_COMPONENT("AC", "appcomp", "com.evvelia.atlas.core.type.appcomp",
                          new ConfigurationItemRestProperties("/api/1.0/appcomps/", "appcomps", "appcomp_id"),
                          new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
                          ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
                          new _ParameterType[] {
                                  _ParameterType.NAME
                          }),
    SOFTWARE("SW", "software", "com.evvelia.atlas.core.type.software",
             new ConfigurationItemRestProperties("/api/1.0/software/",
                                                 "software",
                                                 "id"),
             new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_EMBEDDED_OBJECT, "software"),
             ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
             new _ParameterType[] {
                     _ParameterType.ALIASES,
                     _ParameterType.CATEGORY,
                     _ParameterType.DISCOVERED_COUNT,
                     _ParameterType.LICENSED_COUNT,
                     _ParameterType.LICENSING_MODEL,
                     _ParameterType.NAME,
                     _ParameterType.NOTES,
                     _ParameterType.SOFTWARE_TYPE,
                     _ParameterType.TAG,
                     _ParameterType.TRACK_BY_LIC_KEYS,
                     _ParameterType.VENDOR
             }),
    /**
     * Key "SWD" does not collide with SOFTWARE's "SW", because getByKey compares whole strings
     * rather than prefixes.
     */
    SOFTWARE_DETAILS("SWD", "software_detail",
                     "com.evvelia.atlas.core.type.softwaredetails",
                     new ConfigurationItemRestProperties("/api/1.0/software_details/",
                                                         "software_details",
                                                         "id"),
                     new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_EMBEDDED_OBJECT, "software_details"),
                     null, true, true,
                     new _ParameterType[] {
                             _ParameterType.COUNT_IN_LICENSING,
                             _ParameterType.DEVICE,
                             _ParameterType.INSTALL_DATE,
                             _ParameterType.LAST_UPDATED,
                             _ParameterType.LICENSE_USE_COUNT,
                             _ParameterType.SOFTWARE,
                             _ParameterType.VENDOR,
                             _ParameterType.VERSION
                     }),
    /**
     * The lookup name is "theservice", so getByName("service") finds no constant and throws, while
     * getByName("TheService") returns SERVICE.
     */
    SERVICE("SVC", "theservice", "com.evvelia.atlas.core.type.service",
            new ConfigurationItemRestProperties("/api/1.0/services/", "services", "id"),
            null,
            ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
            new _ParameterType[] {_ParameterType.CATEGORY,
                    _ParameterType.DESCRIPTION,
                    _ParameterType.NAME,
                    _ParameterType.NOTES,
                    _ParameterType.SERVICE_TYPE,
                    _ParameterType.TAG,
                    _ParameterType.VENDOR}),
    /**
     * SERVICE_DETAILS uses the listing id field "service_detail_id" but passes a null display
     * name.
     */
    SERVICE_DETAILS("SVCD", "servicedetail", "com.evvelia.atlas.core.type.servicedetails",
                    new ConfigurationItemRestProperties("/api/1.0/service_details/", "service_details", "service_detail_id"),
                    new ConfigurationItemSingleRestProperties(ConfigurationItemSingleRestProperties.RequestType.URL_SINGLE),
                    null, true, true,
                    new _ParameterType[] {_ParameterType.APPLICATION_COMPONENT,
                            _ParameterType.DEVICE,
                            _ParameterType.LAST_UPDATED,
                            _ParameterType.SERVICE,
                            _ParameterType.START_MODE,
                            _ParameterType.STATE,
                            _ParameterType.VENDOR}),
    /**
     * The listing collection is "models" and the i18n root ends in "hardwaremodel", while the
     * lookup name is "hardware".
     */
    HARDWARE("HW", "hardware", "com.evvelia.atlas.core.type.hardwaremodel",
             new ConfigurationItemRestProperties("/api/1.0/hardwares/", "models", "hardware_id"),
             null,
             ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
             new _ParameterType[] {
                     _ParameterType.NAME,
                     _ParameterType.MANUFACTURER,
                     _ParameterType.TYPE,
                     _ParameterType.NOTES,
                     _ParameterType.DEPTH,
                     _ParameterType.SIZE}),
    /**
     * The constant is referenced by its identifier as written, with key "OS" and name "os".
     */
    OPERAING_SYSTEM("OS", "os",
                    "com.evvelia.atlas.core.type.operatingsystems",
                    new ConfigurationItemRestProperties("/api/1.0/operatingsystems/", "operatingsystems", "id"),
                    null,
                    ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
                    new _ParameterType[] {
                            _ParameterType.NAME,
                            _ParameterType.MANUFACTURER
                    }),
    /**
     * TELCO_CIRCUIT uses the upper-case id field "ID" and passes null for both the single-item
     * properties and the display name.
     */
    TELCO_CIRCUIT("TC", "circuit", "com.evvelia.atlas.core.type.telcocircuits",
                  new ConfigurationItemRestProperties("/api/1.0/circuits/", "circuits", "ID"),
                  null, null, true, true,
                  new _ParameterType[] {_ParameterType.CIRCUIT_ID,
                          _ParameterType.TYPE,
                          _ParameterType.CUSTOMER,
                          _ParameterType.VENDOR,
                          _ParameterType.NOTES}),
    /**
     * The lookup name is "organisation", so getByName("vendor") throws, while getByKey("vd")
     * returns VENDOR.
     */
    VENDOR("VD", "organisation", "com.evvelia.atlas.core.type.vendor",
           new ConfigurationItemRestProperties("/api/1.0/vendors/", "vendors", "vendor_id"),
           null,
           ConfigurationItemDisplayName.createSimpleDisplayName(), true, true,
           new _ParameterType[] {
                   _ParameterType.NAME,
                   _ParameterType.ACCOUNT_NUMBER,
                   _ParameterType.CONTACT_INFO,
                   _ParameterType.ESCALATION_1,
                   _ParameterType.ESCALATION_2,
                   _ParameterType.NOTES
           }),
    /**
     * CUSTOM_FIELD is the only constant built with the one-argument REST properties constructor.
     * It is also the only one with view and filter disabled and the only one given a
     * required-parameter array, KEY and VALUE, through the ten-argument constructor.
     */
    CUSTOM_FIELD("CF", "custom_field", "com.evvelia.atlas.core.type.customfields",
                 new ConfigurationItemRestProperties("custom_field"),
                 null, null, false, false,
                 new _ParameterType[] {_ParameterType.KEY,
                         _ParameterType.VALUE,
                         _ParameterType.NOTES
                 },
                 new _ParameterType[]{
                         _ParameterType.KEY,
                         _ParameterType.VALUE
                 });

    /**
     * Both lookups use this message for a miss, so the message alone does not tell a key failure
     * from a name failure.
     */
    private static final String INVALID_TYPE_ERROR = "Invalid ConfigurationItemType";

    /**
     * Joined to an i18n root, BUILDING's root plus ".name" gives
     * "com.evvelia.atlas.core.type.building.name", and plus ".count" gives
     * "com.evvelia.atlas.core.type.building.count".
     */
    public static final String I18N_NAME_SUFFIX = ".name";
    public static final String I18N_COUNT_SUFFIX = ".count";

    /**
     * The method scans the constants in declaration order and lower-cases both sides, so "rm",
     * "RM" and "Rm" all return ROOM. A null key fails with a NullPointerException on the first
     * comparison. An unknown key throws a plain RuntimeException, so callers catching only
     * D42Exception will not intercept it.
     */
    public static _ConfigurationItemType getByKey(String key) {
        for (_ConfigurationItemType type : _ConfigurationItemType.values()) {
            if (type.getKey().toLowerCase().equals(key.toLowerCase()))
                return type;
        }
        throw new RuntimeException(INVALID_TYPE_ERROR);
    }

    /**
     * Unlike getByKey, this method rejects null explicitly and reports every failure as the
     * checked D42Exception, which lets isLegalName convert it to false.
     */
    public static _ConfigurationItemType getByName(String name) throws D42Exception {
        if (name == null)
            throw new D42Exception(INVALID_TYPE_ERROR);

        for (_ConfigurationItemType type : _ConfigurationItemType.values()) {
            // The comparison ignores case on both sides, so "Building" and "BUILDING" both return
            // BUILDING.
            if (type.getName().toLowerCase().equals(name.toLowerCase()))
                return type;
        }

        throw new D42Exception(INVALID_TYPE_ERROR);
    }

  /**
   * Returns false for null and for any unmatched name, for example "service", and true for
   * "theservice". The lookup result itself is discarded.
   */
  public static boolean isLegalName(String name)   {
        try {
          getByName(name);
          return true;
        } catch (D42Exception e)   {
          return false;
        }
  }

    /**
     * The first call filters all constants by isCollectable on their listing properties, keeping
     * declaration order, and caches the result wrapped as unmodifiable. Later calls return that
     * same list without filtering again.
     */
    public static List<_ConfigurationItemType> getCollectableCITypes() {
        // A null field means the list has not been built yet. An empty result is still cached,
        // because the wrapped list is non-null.
        if (collectableCITypes == null) {
            List<_ConfigurationItemType> result = new ArrayList<_ConfigurationItemType>();
            for (_ConfigurationItemType type : _ConfigurationItemType.values()) {
                // This line dereferences each constant's listing properties without a null check.
                // Every constant currently supplies a non-null instance, and any new constant must
                // do the same or this method fails.
                if (type.configurationItemRestProperties.isCollectable()) {
                    result.add(type);
                }
            }
            collectableCITypes = Collections.unmodifiableList(result);
        }
        return collectableCITypes;
    }

    /**
     * The explicit null initializer runs during class initialisation after the enum constants are
     * built, which is before any call can populate the cache.
     */
    private static List<_ConfigurationItemType> collectableCITypes = null;

    /**
     * Used by getByKey for case-insensitive matching and exposed through the KeyContaining
     * interface.
     */
    private final String key;
    private final String name;
    private final String i18nRoot;
    private final ConfigurationItemRestProperties configurationItemRestProperties;
    private final ConfigurationItemSingleRestProperties configurationItemSingleRestProperties;
    private final ConfigurationItemDisplayName configurationItemDisplayName;
    private final boolean viewEnabled;
    private final boolean filterEnabled;
    /**
     * parameters lists the parameter types the constant carries. requiredParameters is null for
     * every constant except CUSTOM_FIELD.
     */
    private final _ParameterType[] parameters;
    private final _ParameterType[] requiredParameters;


    /**
     * The nine-argument form delegates to the full constructor with null required parameters, and
     * every constant except CUSTOM_FIELD is built through it.
     */
    _ConfigurationItemType(String key, String name, String i18nRoot,
                          ConfigurationItemRestProperties configurationItemRestProperties,
                          ConfigurationItemSingleRestProperties configurationItemSingleRestProperties,
                          ConfigurationItemDisplayName configurationItemDisplayName,
                          boolean viewEnabled, boolean filterEnabled,
                          _ParameterType[] parameters) {
        this(key, name, i18nRoot,
                configurationItemRestProperties,
                configurationItemSingleRestProperties,
                configurationItemDisplayName,
                viewEnabled, filterEnabled,
                parameters, null);
    }

    /**
     * The constructor stores references directly. The parameter arrays are kept as passed, so the
     * getters hand out the same array instances.
     */
    _ConfigurationItemType(String key, String name, String i18nRoot,
                           ConfigurationItemRestProperties configurationItemRestProperties,
                           ConfigurationItemSingleRestProperties configurationItemSingleRestProperties,
                           ConfigurationItemDisplayName configurationItemDisplayName,
                           boolean viewEnabled, boolean filterEnabled,
                           _ParameterType[] parameters,
                           _ParameterType[] requiredParameters) {
        this.key = key;
        this.name = name;
        this.i18nRoot = i18nRoot;
        this.configurationItemRestProperties = configurationItemRestProperties;
        this.configurationItemSingleRestProperties = configurationItemSingleRestProperties;
        this.configurationItemDisplayName = configurationItemDisplayName;
        this.viewEnabled = viewEnabled;
        this.filterEnabled = filterEnabled;
        this.parameters = parameters;
        this.requiredParameters = requiredParameters;
    }

    /**
     * Satisfies KeyContaining with the raw key, returned in its declared case, for example "RM"
     * for ROOM.
     */
    @Override
    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getI18nRoot() {
        return i18nRoot;
    }

    /**
     * Returns the internal array itself, so writing into it changes the parameters seen by every
     * later caller of this constant.
     */
    public _ParameterType[] getParameters() {
        return parameters;
    }

    public boolean isViewEnabled() {
        return viewEnabled;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    /**
     * Returns null for PART_MODEL, PART, IP, SOFTWARE_DETAILS, SERVICE_DETAILS, TELCO_CIRCUIT and
     * CUSTOM_FIELD, so callers must handle a missing display name.
     */
    public ConfigurationItemDisplayName getDisplayName() {
        return configurationItemDisplayName;
    }

    /**
     * Never null for the declared constants. getCollectableCITypes reads this same object to
     * decide collectability.
     */
    public ConfigurationItemRestProperties getRestParameters() {
        return configurationItemRestProperties;
    }

    /**
     * Returns null for the eight constants that declare no single-item properties, so callers must
     * check before building a single-item request.
     */
    public ConfigurationItemSingleRestProperties getConfigurationItemSingleRestProperties() {
        return configurationItemSingleRestProperties;
    }

    /**
     * Returns null for every constant except CUSTOM_FIELD, which yields KEY and VALUE. As with
     * getParameters, the array returned is the stored instance itself.
     */
    public _ParameterType[] getRequiredParameters() {
        return requiredParameters;
    }
}
