/*
 * Defines a fixed catalogue of parameter kinds. Each constant carries a lookup key, an i18n root,
 * a multi-value flag, an optional configuration-item type name, a REST property mapping and view,
 * filter and search flags. Callers resolve a constant from free text through getByName, which
 * compares keys without regard to case. They then read its settings through the getters. getCiType
 * turns the stored type name into a _ConfigurationItemType only when one was given, so the CI link
 * is resolved on each call rather than at enum load time.
 */
package com.evvelia.atlas.common.job.upgrade.v30;

/**
 * getKey, required by KeyContaining, returns the first constructor argument of each constant, so
 * that string is the identity used for lookups.
 */
public enum _ParameterType implements KeyContaining {
   /**
    * Arguments are, in order: key, i18n root, multi flag, CI type name or null, REST properties,
    * then the view, filter and search flags. NAME is also the constant returned by
    * getSecondaryIdParameter.
    */
   NAME("name", "com.evvelia.atlas.core.parameter.name", false, null, new ParameterRestProperties("name"), true, true, true),
   /**
    * LAST_UPDATED and COUNT are the only two constants with searchEnabled false. Every constant
    * passes true for both viewEnabled and filterEnabled.
    */
   LAST_UPDATED("lastUpdated", "com.evvelia.atlas.core.parameter.lastUpdated", false, null, new ParameterRestProperties("last_updated"), true, true, false),
   HARDWARE_MODEL("hardwareModel", "com.evvelia.atlas.core.parameter.hardwareModel", false, null, new ParameterRestProperties("hw_model"), true, true, true),
   SERIAL_NO("serialNumber", "com.evvelia.atlas.core.parameter.serialNumber", false, null, new ParameterRestProperties("serial_no"), true, true, true),
   ASSET_NO("assetNumber", "com.evvelia.atlas.core.parameter.assetNumber", false, null, new ParameterRestProperties("asset_no"), true, true, true),
   TYPE("type", "com.evvelia.atlas.core.parameter.type", false, null, new ParameterRestProperties("type"), true, true, true),
   SERVICE_LEVEL("serviceLevel", "com.evvelia.atlas.core.parameter.serviceLevel", false, null, new ParameterRestProperties("service_level"), true, true, true),
   CUSTOMER("customer", "com.evvelia.atlas.core.parameter.customer", false, null, new ParameterRestProperties("customer"), true, true, true),
   UUID("uuid", "com.evvelia.atlas.core.parameter.uuid", false, null, new ParameterRestProperties("uuid"), true, true, true),
   RACK("rack", "com.evvelia.atlas.core.parameter.rack", false, null, new ParameterRestProperties("rack"), true, true, true),
   MANUFACTURER("manufacturer", "com.evvelia.atlas.core.parameter.manufacturer", false, null, new ParameterRestProperties("manufacturer"), true, true, true),
   VIRTUAL_HOST_NAME("virtualHostName", "com.evvelia.atlas.core.parameter.virtualHostName", false, null, new ParameterRestProperties("virtual_host_name"), true, true, true),
   /**
    * A non-null CI type name such as "BUILDING" must spell a _ConfigurationItemType constant
    * exactly, because getCiType passes it to valueOf. This entry builds its REST properties from
    * two nested instances: one keyed "building_id" and one keyed "building" with a false argument.
    */
   BUILDING("building", "com.evvelia.atlas.core.parameter.building", false, "BUILDING", new ParameterRestProperties(new ParameterRestProperties("building_id"), new ParameterRestProperties("building", false)), true, true, true),
   ROOM("room", "com.evvelia.atlas.core.parameter.room", false, "ROOM", new ParameterRestProperties(new ParameterRestProperties("room_id"), new ParameterRestProperties("room", false)), true, true, true),
   IN_SERVICE("inService", "com.evvelia.atlas.core.parameter.inService", false, null, new ParameterRestProperties("in_service"), true, true, true),
   /**
    * TAG and CUSTOM_FIELD are the only constants with the multi flag set to true.
    */
   TAG("tag", "com.evvelia.atlas.core.parameter.tag", true, null, new ParameterRestProperties("tags"), true, true, true),
   NOTES("notes", "com.evvelia.atlas.core.parameter.notes", false, null, new ParameterRestProperties("notes"), true, true, true),
   DESCRIPTION("description", "com.evvelia.atlas.core.parameter.description", false, null, new ParameterRestProperties("description"), true, true, true),

   ASSIGNMENT("assignment", "com.evvelia.atlas.core.parameter.assignment", false, null, new ParameterRestProperties("assignment"), true, true, true),
   COUNT("count", "com.evvelia.atlas.core.parameter.count", false, null, new ParameterRestProperties("count"), true, true, false),
   PART_MODEL("partModel", "com.evvelia.atlas.core.parameter.partModel", false, "PART_MODEL", new ParameterRestProperties("partmodel"), true, true, true),
   NETWORK("network", "com.evvelia.atlas.core.parameter.network", false, null, new ParameterRestProperties("network"), true, true, true),
   MASK_BITS("maskBits", "com.evvelia.atlas.core.parameter.maskBits", false, null, new ParameterRestProperties("mask_bits"), true, true, true),
   VRF_GROUP("vrfGroup", "com.evvelia.atlas.core.parameter.vrfGroup", false, null, new ParameterRestProperties("vrf_group_name"), true, true, true),
   VLAN("vlan", "com.evvelia.atlas.core.parameter.vlan", false, null, new ParameterRestProperties("parent_vlan_name"), true, true, true),
   /**
    * DEVICE names a CI type but, unlike BUILDING or SOFTWARE, gets a single REST property,
    * "device_id".
    */
   DEVICE("device", "com.evvelia.atlas.core.parameter.device", false, "DEVICE", new ParameterRestProperties("device_id"), true, true, true),
   SOFTWARE("software", "com.evvelia.atlas.core.parameter.software", false, "SOFTWARE", new ParameterRestProperties(new ParameterRestProperties("software_id"), new ParameterRestProperties("software", false)), true, true, true),
   VENDOR("vendor", "com.evvelia.atlas.core.parameter.vendor", false, "VENDOR", new ParameterRestProperties(new ParameterRestProperties("vendor_id"), new ParameterRestProperties("vendor", false)), true, true, true),
   VERSION("version", "com.evvelia.atlas.core.parameter.version", false, null, new ParameterRestProperties("version"), true, true, true),
   DEPTH("depth", "com.evvelia.atlas.core.parameter.depth", false, null, new ParameterRestProperties("depth"), true, true, true),
   SIZE("size", "com.evvelia.atlas.core.parameter.size", false, null, new ParameterRestProperties("size"), true, true, true),

   /**
    * From here the keys are snake_case. Because getByName only lowercases, "CIRCUIT_ID" finds this
    * constant, but "circuitId" does not, since the underscore must match.
    */
   CIRCUIT_ID("circuit_id", "com.evvelia.atlas.core.parameter.circuitid", false, null, new ParameterRestProperties("circuit_id"), true, true, true),
   ADDRESS("address", "com.evvelia.atlas.core.parameter.address", false, null, new ParameterRestProperties("address"), true, true, true),
   CONTACT_NAME("contact_name", "com.evvelia.atlas.core.parameter.contactname", false, null, new ParameterRestProperties("contact_name"), true, true, true),
   CONTACT_PHONE("contact_phone", "com.evvelia.atlas.core.parameter.contactphone", false, null, new ParameterRestProperties("contact_phone"), true, true, true),

   KEY("key", "com.evvelia.atlas.core.parameter.key", false, null, new ParameterRestProperties("key"), true, true, true),
   VALUE("value", "com.evvelia.atlas.core.parameter.value", false, null, new ParameterRestProperties("value"), true, true, true),
   CUSTOM_FIELD("custom_field", "com.evvelia.atlas.core.parameter.customfield", true, "CUSTOM_FIELD", new ParameterRestProperties("custom_fields"), true, true, true),
   /**
    * The key and i18n root use the spelling "availible", while the REST property is "available_u".
    * A lookup must use the key's spelling.
    */
   AVAILIBLE_UNITS("availible_units", "com.evvelia.atlas.core.parameter.availibleunits", false, null, new ParameterRestProperties("available_u"), true, true, true),
   FIRST_NUMBER("first_number", "com.evvelia.atlas.core.parameter.firstnumber", false, null, new ParameterRestProperties("first_number"), true, true, true),
   NUMBER_BETWEEN_UNITS("number_between_units", "com.evvelia.atlas.core.parameter.numberbetweenus", false, null, new ParameterRestProperties("number_between_us"), true, true, true),
   NUMBERING_STARTS_FROM_BOTTOM("numbering_start_from_bottom", "com.evvelia.atlas.core.parameter.numberingstartfrombottom", false, null, new ParameterRestProperties("numbering_start_from_bottom"), true, true, true),
   ROW("row", "com.evvelia.atlas.core.parameter.row", false, null, new ParameterRestProperties("row"), true, true, true),
   CONTACT_INFO("contact_info", "com.evvelia.atlas.core.parameter.contactinfo", false, null, new ParameterRestProperties("contact_info"), true, true, true),
   ACCOUNT_NUMBER("account_no", "com.evvelia.atlas.core.parameter.accountno", false, null, new ParameterRestProperties("account_no"), true, true, true),
   ESCALATION_1("escalation_1", "com.evvelia.atlas.core.parameter.escalation1", false, null, new ParameterRestProperties("escalation_1"), true, true, true),
   ESCALATION_2("escalation_2", "com.evvelia.atlas.core.parameter.escalation2", false, null, new ParameterRestProperties("escalation_2"), true, true, true),
   PDU_MODEL("pdu_model", "com.evvelia.atlas.core.parameter.pdumodel", false, "PDU_MODEL",new ParameterRestProperties("pdu_model"), true, true, true),

   IP_STRING("ip_string", "com.evvelia.atlas.core.parameter.ipstring", false, null, new ParameterRestProperties("ip"), true, true, true),
   /**
    * SUBNET points to CI type "VLAN". The VLAN constant above has a null CI type, so isCi is true
    * here and false there.
    */
   SUBNET("subnet", "com.evvelia.atlas.core.parameter.subnet", false, "VLAN", new ParameterRestProperties("subnet_id"), true, true, true),
   ALIASES("aliases", "com.evvelia.atlas.core.parameter.aliases", false, null, new ParameterRestProperties("aliases"), true, true, true),


   CATEGORY("category", "com.evvelia.atlas.core.parameter.category", false, null, new ParameterRestProperties("category"), true, true, true),
   DISCOVERED_COUNT("discovered_count", "com.evvelia.atlas.core.parameter.discoveredcount", false, null, new ParameterRestProperties("discovered_count"), true, true, true),
   LICENSED_COUNT ("licensed_count", "com.evvelia.atlas.core.parameter.licensedcount", false, null, new ParameterRestProperties("licensed_count"), true, true, true),
   LICENSING_MODEL ("licensing_model", "com.evvelia.atlas.core.parameter.licensingmodel", false, null, new ParameterRestProperties("licensing_model"), true, true, true),
   SOFTWARE_TYPE ("software_type", "com.evvelia.atlas.core.parameter.softwaretype", false, null, new ParameterRestProperties("software_type"), true, true, true),
   TRACK_BY_LIC_KEYS ("track_licensed_count_by_keys", "com.evvelia.atlas.core.parameter.trackbykeys", false, null, new ParameterRestProperties("track_licensed_count_by_keys"), true, true, true),
   COUNT_IN_LICENSING ("count_in_licensing", "com.evvelia.atlas.core.parameter.countinlicensing", false, null, new ParameterRestProperties("count_in_licensing"), true, true, true),
   INSTALL_DATE ("install_date", "com.evvelia.atlas.core.parameter.installdate", false, null, new ParameterRestProperties("install_date"), true, true, true),
   LICENSE_USE_COUNT("license_use_count", "com.evvelia.atlas.core.parameter.licenseusecount", false, null, new ParameterRestProperties("license_use_count"), true, true, true),

   SERVICE_TYPE("service_type", "com.evvelia.atlas.core.parameter.servicetype", false, null, new ParameterRestProperties("service_type"), true, true, true),
   APPLICATION_COMPONENT("appcomp", "com.evvelia.atlas.core.parameter.appcomp", false, "APPLICATION_COMPONENT", new ParameterRestProperties(new ParameterRestProperties("appcomp_id"), new ParameterRestProperties("appcomp", false)), true, true, true),
   /**
    * The nested second property here is "service_name", not "service", so the REST names do not
    * always repeat the key.
    */
   SERVICE("service", "com.evvelia.atlas.core.parameter.service", false, "SERVICE", new ParameterRestProperties(new ParameterRestProperties("service_id"), new ParameterRestProperties("service_name", false)), true, true, true),
   START_MODE("startmode", "com.evvelia.atlas.core.parameter.startmode", false, null, new ParameterRestProperties("startmode"), true, true, true),

   STATE("state", "com.evvelia.atlas.core.parameter.state", false, null, new ParameterRestProperties("state"), true, true, true),
   /**
    * The lone semicolon closes the constant list, so fields and methods can follow.
    */
   ;

   /**
    * Shared message for both a null argument and an unmatched name in getByName.
    */
   private static final String INVALID_TYPE_ERROR = "Invalid ParameterType";
   public static final String I18N_NAME_SUFFIX = ".name";

   /**
    * This field is separate from Enum.name(). For example, SERIAL_NO.name() gives "SERIAL_NO",
    * while getKey gives "serialNumber".
    */
   private final String name;
   private final String i18nRoot;
   private final boolean multi;
   /**
    * A null value marks a parameter with no configuration-item type, and isCi and getCiType depend
    * on that.
    */
   private final String ciTypeName;

   private final boolean viewEnabled;
   private final boolean filterEnabled;
   private final boolean searchEnabled;

   /**
    * Set once in the constructor. The getter returns this same instance to every caller.
    */
   private final ParameterRestProperties restProperties;

   
   /**
    * Scans values() in declaration order and returns the first constant whose lowercased key
    * equals the lowercased argument. For example, "SerialNumber" becomes "serialnumber", which
    * matches SERIAL_NO. Any other input ends in a RuntimeException rather than a null result.
    */
   public static final _ParameterType getByName(String name) { 
      // This check must come before the loop, because calling toLowerCase on a null name would
      // throw a NullPointerException instead of the intended error.
      if (null == name) {
         throw new RuntimeException(INVALID_TYPE_ERROR); 
      }
                 
      for (_ParameterType type : values()) { 
         // String.toLowerCase without arguments uses the default locale, and both sides go through
         // the same conversion.
         if (type.getKey().toLowerCase().equals(name.toLowerCase())) {
            return type;
         }
      }
      
      // Reached when no key matches, which includes the empty string.
      throw new RuntimeException(INVALID_TYPE_ERROR);
   }
   
   /**
    * Enum constructors run once per constant when the class loads. The flags are final, so a
    * constant's settings cannot change afterwards.
    */
   private _ParameterType(String name, 
                         String i18nRoot, 
                         boolean multi,
                         String ciTypeName, 
                         ParameterRestProperties restProperties, 
                         boolean viewEnabled, 
                         boolean filterEnabled, 
                         boolean searchEnabled) {

      this.name = name;
      this.i18nRoot = i18nRoot;
      this.multi = multi;
      this.ciTypeName = ciTypeName;
      this.restProperties = restProperties;
      this.viewEnabled = viewEnabled;
      this.filterEnabled = filterEnabled;
      this.searchEnabled = searchEnabled;
   }

   /**
    * Hardwired to NAME. Changing it changes which parameter every caller treats as the secondary
    * identifier.
    */
   public static _ParameterType getSecondaryIdParameter() {
      return NAME;
   }

   @Override
   public String getKey() {
      return name;
   }

   public String getI18nRoot() {
      return i18nRoot;
   }

   public boolean isMulti() {
      return multi;
   }

   /**
    * True exactly for the constants declared with a non-null CI type name, for example BUILDING,
    * SUBNET and SERVICE.
    */
   public boolean isCi() {
      return ciTypeName != null;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored name has no matching
    * _ConfigurationItemType constant. Non-CI parameters yield null, so callers should check isCi
    * first or handle null.
    */
   public _ConfigurationItemType getCiType() {
      if (isCi()) {
         return _ConfigurationItemType.valueOf(ciTypeName);
      } else return null;
   }

   public boolean isViewEnabled() {
      return viewEnabled;
   }

   public boolean isFilterEnabled() {
      return filterEnabled;
   }

   /**
    * Returns the field directly, not a copy, so every caller sees the instance built in the
    * constant's declaration.
    */
   public ParameterRestProperties getRestProperties() {
      return restProperties;
   }

   /**
    * False only for LAST_UPDATED and COUNT.
    */
   public boolean isSearchEnabled() {
      return searchEnabled;
   }

}
