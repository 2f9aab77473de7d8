/*
 * Fills the mobile low-carbon integral home page either for the current user or for a user picked
 * from the parent view's list. Which one depends on the custom params passed by whoever opened the
 * form. For the user's own page it shows the history panel and copies recent integral records into
 * entryentity rows. For another user's page it hides history, reads the parent's entryentity1 row
 * at the index param, and fetches that user's praise count. Both paths end by setting the avatar,
 * year score, praise count and highest historical score. Clicking the view-score controls closes
 * the form.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.IntegralServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.model.FormModel;

/**
 * 我的积分系统
 */


public class MyintegralPagePlugin extends AbstractMobBasePlugIn {

    protected static final Map<String, FormModel> controlMap = new HashMap<>();


    @Override
    public void initialize() {
        // The three keys form one clickable area, and click treats them alike.
        this.addClickListeners(new String[]{"image_viewscore", "flexp_viewscore", "labelap_viewscore"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Without the isMyView param the page stays unfilled: no labels are set and no rows are
        // created.
        if (map.size() == 0 || map.get("isMyView") == null) {
            return;
        }
        // 记录布尔值，是否是进入自己的主页而不是个人主页
        boolean isMyView = (boolean) map.get("isMyView");
        IFormView view = this.getView();
        Long curUserId = null;
        int yearScore = 0;
        int praisecount = 0;
        String avatar = "";
        if(isMyView) {
            // 进入自己的低碳积分主页的view
            view.setVisible(false, new String[]{"flexp_viewscore"});
            view.setVisible(true, new String[]{"flex_history"});
            curUserId = CommonServiceHelper.getCurrentUserID();
            CommonServiceHelper.getObjById("bos_user", curUserId);
            avatar = ErCommonUtils.getUserImageFullPath(curUserId);
            // 年度总积分
            yearScore = (int) map.get("myYearScore");
            // 总点赞数
            praisecount = (int) map.get("myPrasieTotalcount");
            // 最近历史记录的实体对象
            DynamicObjectCollection historyRecords = IntegralServiceHelper.queryHistoryIntegralRecord(curUserId);
            if (!historyRecords.isEmpty()) {
                IDataModel model = this.getModel();
                // 取出历史记录的条数
                int[] index = model.batchCreateNewEntryRow("entryentity", historyRecords.size());
                for (int i = 0; i < index.length; i++) {
                    DynamicObject historyRecord = historyRecords.get(i);
                    // 积分途径
                    int integraltype = historyRecord.getInt("integraltype");
                    model.setValue("integraltype", integraltype, i);
                    // Only types 2, 3 and 4 get an expense text. Any other type leaves expense
                    // unset while the numeric type is still stored.
                    if (integraltype == 2) {
                        model.setValue("expense", ResManager.loadKDString("折扣航班", "MyintegralPagePlugin_0", "fi-er-formplugin"), i);
                    } else if (integraltype == 3) {
                        model.setValue("expense", ResManager.loadKDString("酒店积分", "MyintegralPagePlugin_1", "fi-er-formplugin"), i);
                    } else if (integraltype == 4) {
                        model.setValue("expense", ResManager.loadKDString("当天首次登陆", "MyintegralPagePlugin_2", "fi-er-formplugin"), i);
                    }
                    // 事件发生日期
                    model.setValue("happendate", historyRecord.getDate("happendate"), i);
                    // 积分数
                    Long integralscore = historyRecord.getLong("integralscore");
                    // Shown with a leading plus sign; for example, 20 becomes "+20".
                    model.setValue("score", "+" + integralscore, i);
                }
            }
        }else{
            //不可以查看历史详情
            view.setVisible(true, new String[]{"flexp_viewscore"});
            view.setVisible(false,new String[]{"flex_history","flex_historyintegral"});
            // 索引
            int selectIndex = (int) map.get("index");
            // Needs a parent view, so this branch only works when the form is opened from another
            // page.
            IDataModel pModel = view.getParentView().getModel();
            DynamicObjectCollection scoreDynamicObjects = (DynamicObjectCollection) pModel.getDataEntity(true).get("entryentity1");
            DynamicObject sDynamicObject = scoreDynamicObjects.get(selectIndex);
            // 用户名
            String name = sDynamicObject.getString("nikename");
            DynamicObject userObj = (DynamicObject) sDynamicObject.get("user");
            curUserId = (Long) userObj.getPkValue();
            MobileBaseShowParameter parameter = new MobileBaseShowParameter();
            parameter.setCaption(String.format(ResManager.loadKDString("%s的主页", "MyintegralPagePlugin_3", "fi-er-formplugin"), name));
            // 头像
            avatar = sDynamicObject.getString("avatar");
            // 年度积分
            yearScore = sDynamicObject.getInt("yearscore");
            // 总点赞数
            DynamicObject obj = IntegralServiceHelper.getMyScoreList(curUserId);
            // The year score comes from the parent's row, but the praise count is queried fresh
            // for the selected user.
            praisecount = obj.getInt("praisecount");
        }
        // 历史最大积分
        Long integralscore = IntegralServiceHelper.getHighestScore(curUserId);
        Image image = (Image) this.getControl("image_avatar");
        image.setUrl(avatar);
        // 当年积分
        Label label = (Label) this.getControl("yearscorev");
        label.setText(String.valueOf(yearScore)); // 年度总积分
        // 总点赞数
        Label prasie = (Label) this.getControl("prasiecountv");
        prasie.setText(String.valueOf(praisecount));
        // 历史积分
        Label label2 = (Label) this.getControl("labelap_scorev");
        label2.setText(String.valueOf(integralscore)); // 历史积分
    }



    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // 点击事件
        String key = control.getKey();

        // Any key outside the three registered ones does nothing.
        switch(key){
            case "labelap_viewscore":
            case "image_viewscore":
            case "flexp_viewscore":
                // 点击查看积分，变为不可见
                this.getView().setVisible(false,new String[]{"flexp_viewscore"});
                this.getView().setVisible(true,new String[]{"flex_history"});
                this.getView().close();
                break;
            default:
                break;
        }

    }


}
