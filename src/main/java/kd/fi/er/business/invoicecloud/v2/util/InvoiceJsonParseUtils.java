/*
 * Turns invoice cloud JSON text into InvoiceVO lists with fastjson. parseInvoiceVO reads a
 * response envelope: it checks the error code, then unwraps data that may be an array, a single
 * object or a JSON-encoded string. parseInvoiceList reads page output that is either a bare array
 * or an object holding one. Both return an empty mutable list for blank input.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.exception.KDBizException;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 解析发票云返回的发票 json
 */
public class InvoiceJsonParseUtils {

    private InvoiceJsonParseUtils() {
    }

    /**
     * 解析发票云查询发票详情的应答：{"errcode":"0000","description":"...","data":[发票...]}；
     * errcode 不是 "0000" 时以 description 报错。应答是发票数组时直接解析。
     */
    public static List<InvoiceVO> parseInvoiceVO(String json) throws InvoiceCloudException {
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        // JSON.parse gives a JSONArray or JSONObject for structured text; any other value, such as
        // a bare number, reaches the structure error below.
        Object parsed = JSON.parse(json);
        if (parsed instanceof JSONArray) {
            return ((JSONArray) parsed).toJavaList(InvoiceVO.class);
        }
        if (!(parsed instanceof JSONObject)) {
            throw new KDBizException("发票云返回的发票数据结构有误");
        }
        JSONObject response = (JSONObject) parsed;
        String errcode = response.getString("errcode");
        // A missing errcode is accepted, so a response without one is treated as success.
        if (errcode != null && !"0000".equals(errcode)) {
            // The description becomes the exception message; when it is blank, the error code
            // itself is shown instead.
            throw new KDBizException(StringUtils.defaultIfBlank(response.getString("description"), errcode));
        }
        Object data = response.get("data");
        // Data sent as an encoded JSON string is parsed a second time before the type checks.
        if (data instanceof String) {
            data = JSON.parse((String) data);
        }
        if (data instanceof JSONArray) {
            return ((JSONArray) data).toJavaList(InvoiceVO.class);
        }
        if (data instanceof JSONObject) {
            List<InvoiceVO> invoices = new ArrayList<>(1);
            invoices.add(((JSONObject) data).toJavaObject(InvoiceVO.class));
            return invoices;
        }
        // Missing, null or scalar data gives an empty list rather than an error.
        return new ArrayList<>();
    }

    /**
     * 解析发票云页面返回的发票：发票数组，或带 invoiceData（或 data）数组的对象
     */
    public static List<InvoiceVO> parseInvoiceList(String json) {
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        Object parsed = JSON.parse(json);
        if (parsed instanceof JSONArray) {
            return ((JSONArray) parsed).toJavaList(InvoiceVO.class);
        }
        if (parsed instanceof JSONObject) {
            JSONObject object = (JSONObject) parsed;
            // invoiceData wins; data is read only when invoiceData is absent.
            JSONArray invoices = object.getJSONArray("invoiceData");
            if (invoices == null) {
                invoices = object.getJSONArray("data");
            }
            if (invoices != null) {
                return invoices.toJavaList(InvoiceVO.class);
            }
        }
        // Any other shape, including an object with neither array, gives an empty list without an
        // error.
        return new ArrayList<>();
    }
}
