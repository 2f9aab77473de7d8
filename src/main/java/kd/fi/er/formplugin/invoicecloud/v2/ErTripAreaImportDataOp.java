/*
 * Screens trip-area import rows and hands the rows that pass to the parent save. In new mode it
 * loads the cities already stored for each creation org in the sheet, then runs every row through
 * checkOneOrgSingleName. That method rejects a repeated name within an org, a city repeated within
 * the sheet for an org, and a city already stored for that org. Override modes match rows to
 * stored trip areas by the configured key fields. Override-new sends unmatched rows through the
 * same creation checks. Failed rows are logged and removed from the list in place, and rows that
 * pass get citystr rebuilt from city names loaded once.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差地域 导入插件
 */
public class ErTripAreaImportDataOp extends BatchImportPlugin {
  // 新增导入
  public static final String NEW = "new";
  // 覆盖导入
  public static final String OVERRIDE = "override";
  // 覆盖并新增导入
  public static final String OVERRIDE_NEW = "overridenew";

  //根据组织记录，同一组织下的出差地域不能有相同城市
  // 用于存放 基础资料中已经存在的出差地域城市
  private Map<String, Set<String>> orgExistCityMap;
  // 用于存放 EXCEL 内部的 创建组织和城市关系，避免EXCEL 数据城市重复
  private Map<String, Set<String>> excelOrgExistCityMap = new HashMap<>();


  /**
   * 获取覆盖更新的字段配置,只显示出差地域编码、名称、组织
   *
   * @return {@link List }<{@link ComboItem }>
   */
  @Override
  public List<ComboItem> getOverrideFieldsConfig() {
    // Starts from the parent's override-field choices and keeps only items whose value is number,
    // name or createorg, in the parent's order.
    List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
    List<ComboItem> tripAreaOverrideFieldsConfig = new ArrayList<>(3);
    for (ComboItem item : overrideFieldsConfig) {
      if ("number".equals(item.getValue()) || "name".equals(item.getValue()) ||
          "createorg".equals(item.getValue())) {
        tripAreaOverrideFieldsConfig.add(item);
      }
    }
    return tripAreaOverrideFieldsConfig;
  }

  @Override
  @SuppressWarnings("unchecked")
  public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

    // The import type decides the path: new goes through the creation checks, and any other value
    // falls through to key-field matching.
    String importType = (String) this.ctx.getOption().get("importtype");
    //用来做名称重复校验，key 为组织编码，value 为名称 set
    Map<String, Set<String>> itemNameMap = new HashMap<>();
    // City names for every row are loaded once up front, so both paths can fill citystr without
    // further queries.
    Map<String, String> numberToNameMap = initNumberToNameMap(rowdatas);
    // 用来做 地域类型内部城市重复校验，
    Set<String> checkCityRepeatSet = new HashSet<>();
    // 用于移除不符合校验要求的数据
    ListIterator<ImportBillData> iterator = ((ArrayList) rowdatas).listIterator();
    //新增导入
    if (StringUtils.equals(importType, NEW)) {
      // 只查询 excel 中出现的创建组织
      Set<String> createOrgSet = rowdatas.stream()
          .map(importBillData -> importBillData.getData().getJSONObject("createorg").getString("number"))
          .collect(Collectors.toSet());
      // 1、查询获取 基础资料中这些组织的出差地域分录信息
      DynamicObjectCollection tripAreas = QueryServiceHelper.query("er_triparea",
          "id,number, createorg.number,entryentity.city.number",
          new QFilter[]{new QFilter("createorg.number", "in", createOrgSet)});
      // 对结果进行处理，转为 map
      orgExistCityMap = tripAreas.stream()
          .collect(
              // 按照createorg.number 进行分组
              Collectors.groupingBy(row -> row.getString("createorg.number"),
                  //获取该 分组的城市 city.number，转为 set
                  Collectors.mapping(row -> row.getString("entryentity.city.number"), Collectors.toSet())));
      // 2、循环 导入数据，校验是否通过，移除不符合的数据
      while (iterator.hasNext()) {
        // Each call advances the iterator by one row itself and may remove that row, so this loop
        // has no next() of its own.
        checkOneOrgSingleName(iterator, itemNameMap, numberToNameMap, checkCityRepeatSet, logger);
      }
      // The parent save only receives the rows that passed, because failed rows were removed from
      // rowdatas through the iterator.
      return super.save(rowdatas, logger);
    }
    // 根据 excel 更新
    String keyFields = (String) this.ctx.getOption().get("KeyFields");
    // The first character is dropped before splitting, e.g. ",number,createorg" yields number and
    // createorg, and only the first key narrows the database query.
    String[] key = keyFields.substring(1).split(",");
    // 取出 excel 中第一个业务键的值
    Set<String> keys;
    // createorg is a nested reference in the row JSON, so its number is read directly; other keys
    // go through parseJson, which also takes the zh_CN text of name.
    if ("createorg".equals(key[0])) {
      keys = rowdatas.stream().map(v -> v.getData().getJSONObject(key[0]).getString("number"))
          .collect(Collectors.toSet());
    } else {
      keys = rowdatas.stream().map(v -> parseJson(v.getData(), key[0]))
          .collect(Collectors.toSet());
    }
    // 查询出 已经存在的数据
    QFilter qFilter = new QFilter("createorg".equals(key[0]) ? "createorg.number" : key[0], "in", keys);
    // Fetches candidates that match the first key only; the full composite key is compared later
    // through keyMap.
    DynamicObjectCollection tripAreas = QueryServiceHelper.query("er_triparea",
        "id,number,name, createorg.number,entryentity.city.number", new QFilter[]{qFilter});
    // 按组织记录已存在的城市
    Set<String> orgNumbers = rowdatas.stream()
        .map(v -> v.getData().getJSONObject("createorg"))
        .filter(Objects::nonNull)
        .map(org -> org.getString("number"))
        .collect(Collectors.toSet());
    // Loads every city stored for the orgs in the sheet, whatever the key, because
    // checkOneOrgSingleName reads orgExistCityMap when override-new treats an unmatched row as
    // new.
    DynamicObjectCollection orgTripAreas = QueryServiceHelper.query("er_triparea",
        "id,number, createorg.number,entryentity.city.number",
        new QFilter[]{new QFilter("createorg.number", "in", orgNumbers)});
    // Groups the query rows by org number into sets of city numbers; entry-level rows mean a trip
    // area with three cities adds three rows to its org's set.
    orgExistCityMap = orgTripAreas.stream()
        .collect(
            Collectors.groupingBy(row -> row.getString("createorg.number"),
                Collectors.mapping(row -> row.getString("entryentity.city.number"), Collectors.toSet())));
    // Counts stored trip areas per composite key string, so a key that matches two records can be
    // rejected as ambiguous.
    Map<String, Integer> keyMap = new HashMap<>();
    Set<Object> countedIds = new HashSet<>();
    for (DynamicObject tripArea : tripAreas) {
      // Entry-level query rows repeat the same id, so only the first row per id is counted;
      // otherwise a trip area with three cities would count as three matches.
      if (!countedIds.add(tripArea.get("id"))) {
        continue;
      }
      // Joins each key field's value with a trailing "@", e.g. number T01 and org 100 give
      // "T01@100@"; the row loop below builds the same shape from the JSON.
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < key.length; i++) {
        if ("createorg".equals(key[i])) {
          sb.append(tripArea.getString("createorg.number"));
          sb.append("@");
        } else {
          sb.append(tripArea.getString(key[i]));
          sb.append("@");
        }
      }
      if (keyMap.containsKey(sb.toString())) {
        keyMap.put(sb.toString(), keyMap.get(sb.toString()) + 1);
      } else {
        keyMap.put(sb.toString(), 1);
      }
    }
    while (iterator.hasNext()) {
      ImportBillData next = iterator.next();
      JSONObject jsonData = next.getData();
      StringBuilder sb2 = new StringBuilder();
      for (int i = 0; i < key.length; i++) {
        // parseJson yields the same per-field form as the stored side, so the joined string can be
        // looked up in keyMap directly.
        sb2.append(parseJson(jsonData, key[i]));
        sb2.append("@");
      }
      Integer count = keyMap.get(sb2.toString());
      if (count != null) {
        // Exactly one stored match means the row updates that record, but only after its cities
        // pass the cross-row duplicate check.
        if (count == 1) {
          // True when any city of this row was already claimed by an earlier matched row in this
          // sheet.
          boolean flag = checkCityRepeat(jsonData, checkCityRepeatSet);
          if (flag) {
            logger.log(next.getStartIndex(), ResManager
                .loadKDString("导入失败。城市重复。", "ErTripAreaImportDataOp_0", "fi-er-formplugin"));
            logger.fail();
            iterator.remove();
            continue;
          }
          buildCityStr(jsonData, numberToNameMap);
        } else {
          logger.log(next.getStartIndex(), ResManager
              .loadKDString("导入失败。匹配到多条数据。", "ErTripAreaImportDataOp_1", "fi-er-formplugin"));
          logger.fail();
          iterator.remove();
        }
      } else {
        //如果选择的 实体不存在，并且 选择 根据 exceL 覆盖并新增，直接 调用创建导入进行校验
        if (StringUtils.equals(importType, OVERRIDE_NEW)) {
          // Steps back so that the next() inside checkOneOrgSingleName returns this same row and
          // its remove() targets it.
          iterator.previous();
          checkOneOrgSingleName(iterator, itemNameMap, numberToNameMap, checkCityRepeatSet, logger);
        } else {
          // Plain override mode cannot create records, so a row with no stored match fails.
          logger.log(next.getStartIndex(),
              ResManager.loadKDString("导入失败。找不到匹配数据。", "ErTripAreaImportDataOp_2", "fi-er-formplugin"));
          logger.fail();
          iterator.remove();
        }
      }
    }
    return super.save(rowdatas, logger);
  }

  /**
   * 根据 城市set，构建字段 citystr
   */
  private void buildCityStr(JSONObject jsonData, Map<String, String> numberToNameMap) {
    // 根据分录更新 citystr
    JSONArray citys = jsonData.getJSONArray("entryentity");
    // The set drops repeated city numbers, so each name appears at most once, and the hash order
    // means names are not in sheet order.
    Set<String> citysNumber = citys.stream()
        .map(city -> ((JSONObject) city).getJSONObject("city").getString("number"))
        .collect(Collectors.toSet());
    StringBuilder str = new StringBuilder();
    for (String number : citysNumber) {
      if (numberToNameMap.containsKey(number)) {
        String cityName = numberToNameMap.get(number);
        // A name is appended only while the text so far plus that name stays under 255 characters,
        // so a later, shorter name can still fit; the two-character separator is not counted in
        // this check.
        if (str.length() + cityName.length() < 255) {
          str.append(cityName).append("、 ");
        }
      }
    }
    if (str.length() > 0) {
      // Deletes the separator before the final space, e.g. "A、 B、 " becomes "A、 B ".
      str.deleteCharAt(str.length() - 2);
    }
    // citystr is always overwritten, and it becomes empty when none of the row's city numbers were
    // found in numberToNameMap.
    jsonData.put("citystr", str.toString());
  }

  /**
   * Gathers city numbers from every row's entries and loads them from bd_admindivision in one
   * cached call; numbers not found there are absent from the map, and buildCityStr skips them.
   */
  private Map<String, String> initNumberToNameMap(List<ImportBillData> rowdatas) {
    // 1、提取所有的城市，并且查询城市，封装为map
    Set<String> cityNumbers = new HashSet<>();
    for (ImportBillData row : rowdatas) {
      JSONObject data = row.getData();
      // 加入城市
      JSONArray citys = data.getJSONArray("entryentity");
      Set<String> tamp = citys.stream()
          .map(city -> ((JSONObject) city).getJSONObject("city").getString("number"))
          .collect(Collectors.toSet());
      cityNumbers.addAll(tamp);
    }
    Map<Object, DynamicObject> cityMap = BusinessDataServiceHelper
        .loadFromCache("bd_admindivision", "number,name",
            new QFilter[]{new QFilter("number", "in", cityNumbers)});
    Map<String, String> numberToNameMap = new HashMap<>(cityMap.size());
    Iterator<Map.Entry<Object, DynamicObject>> cityMapIt = cityMap.entrySet().iterator();
    while (cityMapIt.hasNext()) {
      Map.Entry<Object, DynamicObject> cityMapEntry = cityMapIt.next();
      DynamicObject cityObj = cityMapEntry.getValue();
      String number = cityObj.getString("number");
      String name = cityObj.getString("name");
      numberToNameMap.put(number, name);
    }
    return numberToNameMap;
  }

  /**
   * 校验 创建导入实体：同一组织下名称不可重复，城市不可重复
   */
  public void checkOneOrgSingleName(Iterator<ImportBillData> iterator,
                                    Map<String, Set<String>> itemNameMap,
                                    Map<String, String> numberToNameMap, Set<String> checkCityRepeatSet, ImportLogger logger) {
    // Consumes one row from the shared iterator and removes it through that iterator on failure,
    // so callers must not call next() for this row themselves.
    ImportBillData next = iterator.next();
    JSONObject jsonData = next.getData();
    String name = jsonData.getString("name");
    String orgNumber = jsonData.getJSONObject("createorg").getString("number");
    // 判断组织下 城市是否存在重复
    Set<String> citySet = this.orgExistCityMap.get(orgNumber);
    // 判断 名称是否异常
    boolean contain = false;
    // itemNameMap collects names per org across the whole save, so a second row with the same org
    // and name fails; Set.add returns false on the repeat.
    if (!itemNameMap.containsKey(orgNumber)) {
      Set<String> nameSet = new HashSet<>();
      contain = nameSet.add(name);
      itemNameMap.put(orgNumber, nameSet);
    } else {
      // 如果存在，直接 添加该 name
      Set<String> nameSet = itemNameMap.get(orgNumber);
      contain = nameSet.add(name);
    }
    if (!contain) {
      logger.log(next.getStartIndex(), ResManager
          .loadKDString("导入失败。同一组织不可创建相同名称的出差地域。", "ErTripAreaImportDataOp_3", "fi-er-formplugin"));
      logger.fail();
      iterator.remove();
      return;
    }
    // 获取该条数据行的 城市信息
    Set<String> rowCity = jsonData.getJSONArray("entryentity").stream()
        .map(city -> ((JSONObject) city).getJSONObject("city").getString("number"))
        .collect(Collectors.toSet());
    // 校验EXCEl是否存在重复城市
    Set<String> excelCity = this.excelOrgExistCityMap
        .computeIfAbsent(orgNumber, k -> new HashSet<>());
    // Repeats are found against cities claimed earlier for this org before this row's cities are
    // added, and they are added even if the row then fails.
    Set<String> excelRepeatEle = this.getRepeatEle(excelCity, rowCity);
    excelCity.addAll(rowCity);
    if (!excelRepeatEle.isEmpty()) {
      logger.log(next.getStartIndex(), String
          .format(ResManager
                  .loadKDString("编码为%1$s的创建组织下，EXCEL中存在多条编码为%2$s的城市，导致城市重复，无法成功导入。",
                      "ErTripAreaImportDataOp_5", "fi-er-formplugin"), orgNumber,
              excelRepeatEle.stream().collect(Collectors.joining("，"))));
      logger.fail();
      iterator.remove();
      return;
    }
    // 校验基础资料中是否已存在相同城市
    Set<String> dBRepeatCity = this.getRepeatEle(rowCity, citySet);
    // Compares against cities already stored for the org; when the org has no stored trip areas,
    // citySet is null and getRepeatEle returns empty.
    if (!dBRepeatCity.isEmpty()) {

      logger.log(next.getStartIndex(), String
          .format(ResManager
                  .loadKDString("编码为%1$s的创建组织下，基础资料中已存在编码为%2$s的城市，导致城市重复，无法成功导入。",
                      "ErTripAreaImportDataOp_4", "fi-er-formplugin"), orgNumber,
              dBRepeatCity.stream().collect(Collectors.joining("，"))));
      logger.fail();
      iterator.remove();
    } else {
      // Only a row that passes all three checks gets its citystr rebuilt.
      buildCityStr(jsonData, numberToNameMap);
    }
  }

  /**
   * Detects overlap by set size, e.g. a shared set {A,B} plus row {B,C} grows from 2 to 3 rather
   * than 4, so the row fails.
   */
  private boolean checkCityRepeat(JSONObject jsonData, Set<String> checkCityRepeatSet) {
    JSONArray citys = jsonData.getJSONArray("entryentity");
    Set<String> rowCity = citys.stream()
        .map(city -> ((JSONObject) city).getJSONObject("city").getString("number"))
        .collect(Collectors.toSet());
    int oldSetSize = checkCityRepeatSet.size();
    checkCityRepeatSet.addAll(rowCity);
    int newSetSize = checkCityRepeatSet.size();
    boolean flag = oldSetSize + rowCity.size() != newSetSize;
    // On a clash, all of this row's cities are taken back out of the shared set before returning
    // true.
    if (flag) {
      //如果存在重复城市，要移除这个set
      checkCityRepeatSet.removeAll(rowCity);
    }
    return flag;
  }

  /**
   * 通过key解析 JSONString 获取json中对应key的值
   */
  private String parseJson(JSONObject data, String key) {

    // name is multilingual in the row JSON, so its zh_CN text is used; createorg is a reference,
    // so its number is used; other keys are read as plain strings.
    if ("name".equals(key)) {
      // 多语言结构为 {zh_CN:'...'}
      return data.getJSONObject(key).getString("zh_CN");
    } else if ("createorg".equals(key)) {
      return data.getJSONObject(key).getString("number");
    }
    return data.getString(key);
  }

  /**
   * Returns the intersection in a new set, or an immutable empty set when either side is null or
   * empty, so callers can pass a missing map entry.
   */
  private <T> Set<T> getRepeatEle(Set<T> s1, Set<T> s2) {
    if (s1 == null || s2 == null || s1.isEmpty() || s2.isEmpty()) {
      return Collections.emptySet();
    }
    Set<T> tamp = new HashSet<>(3);
    tamp.addAll(s1);
    tamp.retainAll(s2);
    return tamp;
  }
}
