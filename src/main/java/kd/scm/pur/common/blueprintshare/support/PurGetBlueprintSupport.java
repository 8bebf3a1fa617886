/*
 * Fetches drawing lists per material number from an HTTP service and merges them into a per-user
 * JSON map in the "scm" app cache. queryBluePrintFromXkPlm posts the numbers and returns the raw
 * body, getBluePrintMapXkPlm binds its "data" member to a map, and putBluePrintDTOsToCache merges
 * that map into the cached one under "BLUEPRINT_MAP_CACHE_KEY_" plus the user id. The cache is
 * written with fastjson and read with Jackson, here and in PurBluePrintBizHelper, so
 * BluePrintDTO's JSON has to suit both.
 */
package kd.scm.pur.common.blueprintshare.support;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;

import org.apache.commons.lang.StringUtils;

public class PurGetBlueprintSupport {

    private static final Log log = LogFactory.getLog(PurGetBlueprintSupport.class);

    private static final IAppCache cache = AppCache.get("scm");

    /**
     * Returns only the fetched map, not the merged cache; a blank body or empty data returns an
     * empty map and leaves the cache unchanged.
     */
    public Map<String, List<BluePrintDTO>> getBluePrintMapXkPlm(Set<String> materielNumbers) throws Exception {
        // 调用星空接口获取图纸信息
        String bluePrintsJsonString = queryBluePrintFromXkPlm(materielNumbers);
        if (StringUtils.isBlank(bluePrintsJsonString)) {
            // 星空plm 未返回对应的图纸
            log.info("调用星空接口获取图纸，接口返回值为空。");
            return Collections.emptyMap();
        }

        log.info("开始解析图纸json信息：" + bluePrintsJsonString);
        ObjectMapper mapper = new ObjectMapper();
        // Only the top-level "data" member is bound, e.g. {"data":{"M1":[...]}} yields the key M1.
        Map<String, List<BluePrintDTO>> bluePrintMap = mapper.readValue(mapper.readTree(bluePrintsJsonString).get("data").toString(),
                new TypeReference<Map<String, List<BluePrintDTO>>>() {
                });

        log.info("解析图纸json信息结束：" + bluePrintMap);
        // A JSON null under data gives a null map, which is handled like the empty case.
        if (bluePrintMap == null || bluePrintMap.isEmpty()) {
            log.error("选择的物料编码在星空plm中不存在对应的图纸。");
            return Collections.emptyMap();
        }

        putBluePrintDTOsToCache(bluePrintMap);
        log.info("存入缓存成功：");

        return bluePrintMap;
    }


    /**
     * 将图纸对象字典存到缓存 key为用户id
     * @param bluePrintMap 图纸字典
     */
    private void putBluePrintDTOsToCache(Map<String, List<BluePrintDTO>> bluePrintMap) throws Exception {
        Map<String, List<BluePrintDTO>> bluePrintMapCache = null;
        // 获取用户id
        long currentUserId = UserServiceHelper.getCurrentUserId();
        String cacheString = cache.get("BLUEPRINT_MAP_CACHE_KEY_" + currentUserId, String.class);
        if(StringUtils.isNotBlank(cacheString)){
            ObjectMapper mapper = new ObjectMapper();
            bluePrintMapCache = mapper.readValue(cacheString, new TypeReference<Map<String, List<BluePrintDTO>>>() {});
        }
        String materielNumberToDtoMapString;
        if(bluePrintMapCache == null || bluePrintMapCache.isEmpty()){
            // 缓存中为空，直接存入缓存
            materielNumberToDtoMapString = JSON.toJSONString(bluePrintMap);
        } else {
            // Fetched entries replace cached ones with the same number, and other cached numbers
            // stay.
            bluePrintMapCache.putAll(bluePrintMap);
            materielNumberToDtoMapString = JSON.toJSONString(bluePrintMapCache);
        }
        log.info("插入缓存，物料编码与对应的图纸信息列表：" + materielNumberToDtoMapString);
        // 存入缓存
        cache.put("BLUEPRINT_MAP_CACHE_KEY_" + currentUserId, materielNumberToDtoMapString);
        log.info("插入缓存结束，物料编码与对应的图纸信息列表：" + materielNumberToDtoMapString);
    }


    private String queryBluePrintFromXkPlm(Set<String> materielNumbers) throws Exception {
        log.info("开始调用星空接口查询图纸，物料编码：" + materielNumbers);
        // The endpoint comes from the xkplm.url system property, read on each call.
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("xkplm.url")).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            // The body is the number set as a JSON array in UTF-8, e.g. ["M1","M2"].
            out.write(JSON.toJSONString(materielNumbers).getBytes(StandardCharsets.UTF_8));
        }
        String jsonString;
        // The \A delimiter makes the whole response a single token, and an empty body yields "".
        // An error status makes getInputStream throw instead.
        try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            jsonString = scanner.hasNext() ? scanner.next() : "";
        }
        log.info("调用星空接口查询图纸结束，返回值：" + jsonString);
        return jsonString;
    }
}
