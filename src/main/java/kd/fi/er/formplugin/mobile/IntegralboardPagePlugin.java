/*
 * Mobile leaderboard page for low-carbon points. refreshIntegral builds it: it ranks the users of
 * the organisations under the viewed user's main org, fills up to 50 rows of entryentity1, and
 * fills a single row for that user in entryentity_my. Praise buttons add or remove praise and
 * score records through IntegralServiceHelper, and then the whole board is rebuilt. Row clicks
 * open er_myintegralview; the viewer's totals are stored in the page cache so that this page can
 * still be opened with them after later requests. After each data bind, share data (title, message
 * with the year score, page URL and callback URL) is written to the page cache and to the form's
 * custom parameters.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.YzjShareDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.IntegralServiceHelper;
import kd.fi.er.common.ShowPageUtils;

/**
 * @description:积分榜
 */
public class IntegralboardPagePlugin extends AbstractMobBillPlugIn implements RowClickEventListener {
    /**
     * The four counters below hold the viewed user's rank, today's praise count, total praise and
     * year score as refreshIntegral last computed them; they start at 1 and 0 until a score record
     * is found.
     */
    private Log logger = LogFactory.getLog(IntegralboardPagePlugin.class);
    private int myRank = 1;
    private int myPrasiecount = 0;
    private int myPrasieTotalcount = 0;
    private int myYearScore = 0;

    @Override
    public void initialize() {
        // Every key registered here reaches click; keys that match no case there still cause the
        // board to be rebuilt.
        this.addClickListeners(new String[]{"on","off","myon","myoff","flex_viewintegralrule","labelap_viewintegralrule","image_viewintegralrule","cardentry_ispraise","cardentry_mypraise"});
        // Both card grids send row clicks to entryRowClick, which uses the grid key to choose
        // which page to open.
        AbstractGrid mygrid = (AbstractGrid)this.getView().getControl("entryentity_my");
        mygrid.addRowClickListener(this);
        AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity1");
        grid.addRowClickListener(this);
        Container control = (Container) this.getControl("flex_viewintegralrule");
        String language = ResManager.getLanguage();
        //非简体中文环境替换背景图
        if (!language.equals("zh_CN")){
            String url = "/images/mobile/business_pic/image_banner_best_l.png";
            control.setBackgroundImg(url);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        // When the page is opened with a shareUserId custom parameter, the board is built for that
        // user instead of the viewer; the value must be a Long or the cast fails.
        if (!StringUtils.isBlank(this.getView().getFormShowParameter().getCustomParams().get("shareUserId"))){
            curUserId = (Long) this.getView().getFormShowParameter().getCustomParams().get("shareUserId");
        }
        this.refreshIntegral(curUserId);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity1");
        IDataModel model = this.getModel();
        // The focused row of the ranking grid is -1 when no row has focus, and userId then stays
        // null for the praise calls below.
        int index = grid.getEntryState().getFocusRow();
        Long userId = null;
        if (index != -1){
            DynamicObject user = (DynamicObject) model.getValue("user", index);
            userId = (Long) user.getPkValue();
        }

        // Current row index of the single-row "my" entry, the target of the myon and myoff flag
        // updates.
        int myIndex = model.getEntryCurrentRowIndex("entryentity_my");
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        switch (key) {
            // On the viewer's own row, the praiser and the praised user are both the current user,
            // so the record pair passed below is (current, current).
            case "myon":
                //我的个人中心赞取消
                userId = curUserId;
                model.setValue("myispraise","0",myIndex);
                IntegralServiceHelper.deletePraiseRecord(curUserId, userId);
                // Score change for the current user with flags (false, true), the reverse of the
                // (true, false) call in the myoff case.
                IntegralServiceHelper.insertUserScore(curUserId, 0,false, true);//点赞人减积分
                //删除原来点赞给被点赞人的积分信息
                IntegralServiceHelper.deletePraiseIntegralRercord(userId);
                break;
            case "myoff":
                //我的个人中心赞
                userId = curUserId;
                model.setValue("myispraise","1",myIndex);
                IntegralServiceHelper.insertPraiseRecord(curUserId, userId);
                IntegralServiceHelper.insertUserScore(curUserId, 0,true, false);//点赞人加积分
                //插入点赞给被点赞人的积分信息
                IntegralServiceHelper.insertPraiseIntegralRercord(userId);
                break;
            case "on":
                //排行上的赞取消
                if (curUserId.equals(userId)){ //点自己弹出我的个人中心
                    model.setValue("ismy", true, index);
                    this.ChoooseMyEntryRow();
                    break;
                }
                model.setValue("ispraise","0",index);
                IntegralServiceHelper.deletePraiseRecord(curUserId, userId);
                // Here the praised user in the focused row gets the score change, not the clicking
                // user.
                IntegralServiceHelper.insertUserScore(userId, 0,false, true);//被点赞人减积分
                //删除原来点赞给被点赞人的积分信息
                IntegralServiceHelper.deletePraiseIntegralRercord(userId);
                break;
            case "off":
                //排行上赞
                if (curUserId.equals(userId)){ //点自己弹出我的个人中心
                    model.setValue("ismy", true, index);
                    this.ChoooseMyEntryRow();
                    break;
                }

                model.setValue("ispraise","1",index);
                IntegralServiceHelper.insertPraiseRecord(curUserId, userId);
                IntegralServiceHelper.insertUserScore(userId, 0,true, false);//被点赞人加积分
                //插入点赞给被点赞人的积分信息
                IntegralServiceHelper.insertPraiseIntegralRercord(userId);
                break;
            // All three rule controls open the same rule page; the switch has no default, so other
            // keys fall straight through to the rebuild.
            case "labelap_viewintegralrule":
            case "flex_viewintegralrule":
            case "image_viewintegralrule":
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "er_integralrule_m");
                paramMap.put("formName", ResManager.loadKDString("低碳积分规则","IntegralboardPagePlugin_0","fi-er-formplugin"));
                paramMap.put("formType", "5");
                ShowPageUtils.showPage(paramMap,this);
        }
        // Each click rebuilds the board for the current user, even if the page was first built for
        // a shareUserId, and then pushes the whole view to the client.
        this.refreshIntegral(curUserId);
        this.getView().updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The share data is rebuilt after every bind, so the year score in the share message
        // follows the latest score record.
        this.shareBillToYZJ();
    }

    public void entryRowDoubleClick(RowClickEvent arg0) {

    }

    @Override
    public void entryRowClick(RowClickEvent event) {
        CardEntry source = (CardEntry) event.getSource();
        String key = source.getKey();
        // The entryentity1 case has no break and runs on into the empty default, so the result is
        // the same.
        switch (key) {
            case "entryentity_my":
                this.ChoooseMyEntryRow();
                break;
            case "entryentity1":
                this.ChoooseEntryRows();
            default:
        }
    }

    //选择红色的我
    private void ChoooseMyEntryRow(){
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", "er_myintegralview");
        paramMap.put("formName", ResManager.loadKDString("我的主页","IntegralboardPagePlugin_1","fi-er-formplugin"));
        paramMap.put("formType", "5");
        paramMap.put("needCallBack",Boolean.TRUE);
        Map<String, Object> mapCustomParam = new HashMap<>();
        mapCustomParam.put("isMyView", true);
        String cachedTotal = this.getPageCache().get("myPrasieTotalcount");
        String cachedScore = this.getPageCache().get("myYearScore");
        mapCustomParam.put("myPrasieTotalcount", cachedTotal == null ? myPrasieTotalcount : Integer.parseInt(cachedTotal));
        mapCustomParam.put("myYearScore", cachedScore == null ? myYearScore : Integer.parseInt(cachedScore));
        paramMap.put("customParam", mapCustomParam);
         ShowPageUtils.showPage(paramMap,this);
    }

    //选择排行榜中的一行
    private void ChoooseEntryRows() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity1");
        int index = grid.getEntryState().getFocusRow();
        IDataModel model = this.getModel();
        DynamicObject focusUser = (DynamicObject)model.getValue("user", index);
        Long focusUserId = (Long) focusUser.getPkValue();
        Long curUserId = CommonServiceHelper.getCurrentUserID();

       if(focusUserId.compareTo(curUserId) == 0){ //选择的是我
           this.ChoooseMyEntryRow();
           return;
       }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", "er_myintegralview");
        paramMap.put("formName", ResManager.loadKDString("我的主页","IntegralboardPagePlugin_1","fi-er-formplugin"));
        paramMap.put("formType", "5");
        paramMap.put("needCallBack",Boolean.TRUE);
        Map<String, Object> mapCustomParam = new HashMap<>();
        mapCustomParam.put("isMyView", false);
        mapCustomParam.put("index", index);
        paramMap.put("customParam", mapCustomParam);
        ShowPageUtils.showPage(paramMap,this);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // When the closed page's action id is er_myintegralview, the viewer's own page is opened
        // again.
        if ("er_myintegralview".equalsIgnoreCase(closedCallBackEvent.getActionId())){
            this.ChoooseMyEntryRow();
        }
    }

    //前端返回后的回调函数
    private String getCallBackUrl() {
        String formid = this.getView().getFormShowParameter().getFormId();
        String callBackUrl = "";
        RequestContext requestContext = RequestContext.get();
        String clientUrl = requestContext.getClientUrl();
        int last = clientUrl.lastIndexOf("/form/invokeAction.do");
        if (last <= 0) {
            last = clientUrl.lastIndexOf("/form/batchInvokeAction.do");
        }

        if (last > 0) {
            clientUrl = clientUrl.substring(0, last);
            callBackUrl = clientUrl + "/auth/yzjChatCallbackAction.do?";
            //if we have formid then add it
            if (!"".equalsIgnoreCase(formid) && !StringUtils.isBlank(formid)) {
                callBackUrl += "&formId=" + formid;
            }
            if (requestContext.getUserId() != null) {
                String pkid = requestContext.getUserId();
                callBackUrl += "&pkId=" + pkid;
            }
        }
        return callBackUrl;
    }


    //获得当前积分信息
    private void refreshIntegral(long curUserId){
        logger.info("加载积分列表数据 curUserId:" + curUserId);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection myEntry = (DynamicObjectCollection)dataEntity.get("entryentity_my");
        if(!myEntry.isEmpty()){
            myEntry.clear();
        }
        DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get("entryentity1");
        if(!entrys.isEmpty()){
            entrys.clear();
        }
        this.getView().updateView();

        // The ranking covers the users of the sub-organisations returned one level below the
        // user's main org.
        long Orgid = UserServiceHelper.getUserMainOrgId(curUserId);
        List<Long> Orgids = new ArrayList<>();
        Orgids.add(Orgid);
        List<Long> subOrgIds = OrgUnitServiceHelper.getSubOrgLimitLevel(Orgids, 1,true);
        List<Long> allUserList = UserServiceHelper.getAllUsersOfOrg(subOrgIds,false);
        // The id list and the "?" placeholder list always grow in step and start with the user.
        // For example, three ranked users a, b, c give "cur,a,b,c" and "?,?,?,?" for the
        // praise-count query.
        StringBuilder userIdsBuffer = new StringBuilder(String.valueOf(curUserId));
        StringBuilder noteBuffer = new StringBuilder("?");
        Map<Long, Integer> praiseCountMap = null;
        DynamicObjectCollection scoreDynamicObjects = IntegralServiceHelper.getPraiseUserDataSet(allUserList,curUserId);
        if (scoreDynamicObjects != null && !scoreDynamicObjects.isEmpty()) {
            int loopIdx = 0;
            for (DynamicObject obj : scoreDynamicObjects) {
                // loopIdx counts over the whole ranked list, so myRank can exceed 50 even though
                // only the first 50 ids are sent to the praise query.
                loopIdx++;
                Long uid = obj.getLong("user");
                if (uid == curUserId) {
                    myRank = loopIdx;
                }
                if(loopIdx <= 50) {
                    userIdsBuffer.append(",");
                    userIdsBuffer.append(uid);
                    noteBuffer.append(",?");
                }
            }
        }
        praiseCountMap = IntegralServiceHelper.getUserCurrentDayPraiseCountMap(userIdsBuffer.toString(), noteBuffer);

        if (scoreDynamicObjects != null && !scoreDynamicObjects.isEmpty()) {
            // Only the first 50 ranked users become rows; the index in that list plus one is the
            // displayed rank.
            int newEntrySize = scoreDynamicObjects.size() > 50 ? 50 : scoreDynamicObjects.size();
            model.batchCreateNewEntryRow("entryentity1",newEntrySize);
            for (int i = 0; i < newEntrySize; i++) {
                DynamicObject scoreDynamicObject = scoreDynamicObjects.get(i);
                long userId = scoreDynamicObject.getLong("user");
                if(curUserId == userId){
                    myRank = i+1;
                }
                //排名
                int rank = i+1;
                model.setValue("ranking",rank,i);
                model.setValue("avatar",scoreDynamicObject.getString("avatar"),i);
                model.setValue("nikename",scoreDynamicObject.getString("name"),i);
                model.setValue("user",userId,i);
                int praisecount = getUserPraiseCount(praiseCountMap,userId);
                // The praise flag is "1" when the row's user has a nonzero count in today's praise
                // map, and "0" otherwise.
                if(praisecount > 0){
                    model.setValue("isPraise","1",i);
                }else{
                    model.setValue("isPraise","0",i);
                }
                model.setValue("praisecount",praisecount,i);
                model.setValue("yearscore",scoreDynamicObject.getString("yearscore"),i);
            }
        }

        // Any failure while building the "my" row is logged and swallowed, which leaves
        // entryentity_my empty.
        try{
            DynamicObject myScore = IntegralServiceHelper.getMyScoreList(curUserId);
            String myAvatar;
            // Without a score record, the avatar comes from bos_user and the rank is placed after
            // every ranked user. The year score and praise total keep their previous field values,
            // 0 on first load.
            if(myScore == null){
                DynamicObject userDynamicObject = CommonServiceHelper.getObjById("bos_user",curUserId);
                myAvatar = userDynamicObject.getString("picturefield");
                if(scoreDynamicObjects != null) {
                    myRank = scoreDynamicObjects.size() + 1;
                }
            }else {
                myAvatar = myScore.getString("user.picturefield");
                myYearScore = myScore.getInt("yearscore");
                myPrasieTotalcount = myScore.getInt("praisecount");
            }
            // Cached as strings so that ChoooseMyEntryRow can read them on a later request.
            this.getPageCache().put("myPrasieTotalcount", String.valueOf(myPrasieTotalcount));
            this.getPageCache().put("myYearScore", String.valueOf(myYearScore));
            myPrasiecount = getUserPraiseCount(praiseCountMap,curUserId);
            int myIndex = model.createNewEntryRow("entryentity_my");
            //排行榜我的信息
            model.setValue("myranking", myRank, myIndex);
            model.setValue("myavatar", myAvatar, myIndex);
            model.setValue("myyearscore", myYearScore, myIndex);
            model.setValue("mypraisecount", myPrasiecount, myIndex);
            model.setValue("myuser",curUserId,myIndex);
            if (myPrasiecount > 0) {
                model.setValue("myisPraise", "1", myIndex);
            }else {
                model.setValue("myisPraise", "0", myIndex);
            }
       }catch (Exception e) {
           this.logger.error("IntegralboardPagePlugin>>>",e);
        }
    }

    //分享当前页面到云之家
    private void shareBillToYZJ() {
        this.getView().addService(YzjShareDataModel.class, new YzjShareDataModel());
        String title = this.getView().getFormShowParameter().getFormConfig().getCaption().toString();

        String formid = this.getView().getFormShowParameter().getFormId();
        String webpageUrl, formUrl = "";
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String pkid = "";
        if (!StringUtils.isBlank(showParameter.getFormId())) {
            pkid = showParameter.getFormId();
        }

        RequestContext requestContext = RequestContext.get();
        String clientUrl = requestContext.getClientUrl();
        // Same suffix stripping as getCallBackUrl. If neither suffix is found, formUrl stays
        // empty, and so does the shared page URL.
        int last = clientUrl.lastIndexOf("/form/invokeAction.do");
        if (last <= 0) {
            last = clientUrl.lastIndexOf("/form/batchInvokeAction.do");
        }

        if (last > 0) {
            clientUrl = clientUrl.substring(0, last);
            formUrl = clientUrl + "/mobile.html?ierpanchor=form/" + formid;
            if (!"".equalsIgnoreCase(pkid) && !StringUtils.isBlank(pkid)) {
                // pkid holds the form id, so the anchor ends with "/?pkId=" plus the same form id.
                formUrl += "/?pkId=" + pkid;
            }
        }
        DynamicObject myScore = IntegralServiceHelper.getMyScoreList(CommonServiceHelper.getCurrentUserID());
        int yearscore = 0;
        if(myScore != null){
            // With no score record, the share message shows a year score of 0.
            yearscore  = myScore.getInt("yearscore");
        }
        String content = String.format(ResManager.loadKDString("我的积分是%s,低碳出差,我为自己带盐,快到碗里来点赞~","IntegralboardPagePlugin_2","fi-er-formplugin"),yearscore);
        webpageUrl = formUrl;
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("content", content);
        map.put("webpageUrl", webpageUrl);
        map.put("cellContent", content);
        map.put("callBackUrl", getCallBackUrl());
        map.put("formid", formid);
        map.put("pkId", CommonServiceHelper.getCurrentUserID());
        // Uses the key that afterCreateNewData reads to build the board for another user.
        map.put("shareUserId",CommonServiceHelper.getCurrentUserID());

        this.getPageCache().put("yzjShareData", SerializationUtils.toJsonString(map));//使用缓存传递页面内容参数
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            this.getView().getFormShowParameter().setCustomParam(entry.getKey(), entry.getValue());
        }
       logger.info("the integralboard share flag infos of webpageUrl is" + webpageUrl);
    }

    /**
     * 获取点赞数
     */
    private int getUserPraiseCount(Map<Long, Integer> praiseCountMap,Long userId){
        int count = 0;
        if(null != praiseCountMap){
            count = praiseCountMap.getOrDefault(userId,0);
        }
        return count;
    }
}
