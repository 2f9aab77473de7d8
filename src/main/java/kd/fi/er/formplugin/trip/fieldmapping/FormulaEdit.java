/*
 * Runs a formula editor dialog whose expression lives in the text field formulatxt. Operator
 * buttons insert the symbol mapped to their key. Clicking a node in the field tree inserts that
 * node's id, and the search box prunes the tree to matching fields. The tree comes from a
 * serialized "treenodes" parameter or from the metadata of the entity named by "entitynumber". OK
 * trims the text, checks it with FormulaEngine.parseFormula in most cases, and returns it to the
 * parent under "expression". Through IBizRuleEditor, checkConfig and getOutConfig expose the same
 * validation and text to a hosting editor.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor, SearchEnterListener {

    /**
     * Keys are control keys on the form and values are the text to insert. initialize casts each
     * key's control to a Button, so every key here needs a matching button. "CLR" and "Backspace"
     * are commands handled by operation, not inserted text.
     */
    final static Map<String, String> operationCharacter = new HashMap<String, String>() {
        private static final long serialVersionUID = 2684322634410225042L;

        {
            put("plus", "+");
            put("subtract", "-");
            put("multiple", "*");
            put("divide", "/");
            put("equal", "=");
            put("less", "<");
            put("greater", ">");
            put("lessequal", "<=");
            put("greaterequal", ">=");
            put("squarebrackets", "<>");
            put("leftparentheses", "(");
            put("rightparentheses", ")");
            put("and", "AND");
            put("or", "OR");
            put("if", "IF(,,)");
            put("clr", "CLR");
            put("backspace", "Backspace");
        }
    };

    @Override
    public void initialize() {
        Button btn = null;
        Iterator iterator = operationCharacter.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            // Keys are lower-cased before lookup; all keys in the map are already lower case.
            String key = entry.getKey().toLowerCase();
            btn = (Button) this.getControl(key);
            btn.addClickListener(this);
        }
        btn = (Button) this.getControl("btnok");
        btn.addClickListener(this);
        btn = (Button) this.getControl("btncancel");
        btn.addClickListener(this);


        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
        //搜索
        Search search = (Search) this.getView().getControl("searchfield");
        // The search box is optional on the form, so it is only wired when present.
        if (search != null) {
            search.addEnterListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode root = null;
        String treeNode = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");

        // When both parameters are given, the tree built from entitynumber below replaces this
        // deserialized one.
        if (null != treeNode) {
            root = SerializationUtils.fromJsonString(treeNode, TreeNode.class);
        }
        if (null != entitynumber && !entitynumber.isEmpty()) {
            if (this.getView().getFormShowParameter().getCustomParam("entitynumber") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据为空,请重试", "FormulaEdit_3", "bos-designer-plugin"));
                return;
            }

            // Including the primary key field makes the entity's id selectable in the tree.
            EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
            option.setIncludePKField(true);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
            root = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        }
        // If neither parameter yields a tree, the tree control is left empty.
        if (root != null) {
            root.setIsOpened(true);
            tree.addNode(root);
        }
        String formula = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        // Seeds the editor with the caller's existing formula; a missing parameter sets the field
        // to null.
        this.getModel().setValue("formulatxt", formula);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        // Keys are matched ignoring case. Any other non-null key is treated as an operator button.
        if ("btnok".equalsIgnoreCase(key)) {
            this.closeAndReturn();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            this.getView().close();
        } else if (key != null) {
            this.operation(key);
        }
    }


    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }


    public void treeNodeClick(TreeNodeEvent e) {
        // Clicks on nodes with a null or blank id are ignored. Otherwise the node id itself is
        // inserted at the cursor as the formula text.
        if (e.getNodeId() == null || "".equals(e.getNodeId().toString().trim())) {
            return;
        }
        String character = e.getNodeId().toString();
        FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "formulatxt", character);
    }

    /**
     * A null or empty formula counts as valid. Otherwise the trimmed text must parse, and a parse
     * failure shows the engine's message and returns false.
     */
    public boolean checkConfig() {
        Object formula = this.getModel().getValue("formulatxt");
        if (!StringUtils.isEmpty((String) formula)) {
            String expression = ((String) formula).trim();
            try {
                FormulaEngine.parseFormula(expression);
            } catch (Exception ex) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误:%s", "FormulaEdit_4", "bos-designer-plugin"), ex.getMessage()));
                return false;
            }
        }

        return true;
    }

    public String getOutConfig() {
        return (String) this.getModel().getValue("formulatxt");
    }

    public void operation(String operateKey) {
        // The branch is chosen by the mapped value, compared ignoring case. For example, key "clr"
        // maps to "CLR", which empties the field and moves the cursor to 0, and key "if" inserts
        // "IF(,,)".
        String character = FormulaEdit.operationCharacter.get(operateKey);
        if (character.equalsIgnoreCase("clr")) {
            this.getModel().setValue("formulatxt", "");
            FormulaEditHelper.setCursorIndex(this.getView(), "formulatxt", 0);
        } else if ("backspace".equalsIgnoreCase(character)) {
            // For backspace the button key is passed as the source control, while the editing
            // happens on formulatxt.
            FormulaEditHelper.backSpaceExpression(this.getView(), operateKey, "formulatxt");
        } else {
            FormulaEditHelper.insertExpression(this.getView(), operateKey, "formulatxt", character);
        }

    }

    /**
     * An empty formula only shows a tip and leaves the dialog open. When the custom parameter
     * "treeNode" is present, the parse check is skipped and the trimmed text is returned as is.
     */
    private void closeAndReturn() {
        Object formula = this.getModel().getValue("formulatxt");
        if (StringUtils.isEmpty((String) formula)) {
            this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "FormulaEdit_5", "bos-designer-plugin"));
        } else {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object treeNode = showParameter.getCustomParam("treeNode");
            String expression = ((String) formula).trim();
            if (treeNode == null) {
                try {
                    FormulaEngine.parseFormula(expression);
                } catch (Exception ex) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误:%s", "FormulaEdit_4", "bos-designer-plugin"), ex.getMessage()));
                    return;
                }
            }

            // Data is handed to the parent before the view closes, so the parent receives the
            // trimmed expression under the key "expression".
            Map<String, Object> para = new HashMap();
            para.put("expression", expression);
            this.getView().returnDataToParent(para);
            this.getView().close();
        }

    }

    //搜索
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        if (kd.bos.dataentity.utils.StringUtils.equals("searchfield", search.getKey())) {
            String searchText = evt.getText();
            this.doSearch(searchText);
        }
    }

    /**
     * The tree is rebuilt from the form parameters on every search, so each search starts from the
     * full tree rather than an earlier pruned one. Here the treenodes JSON takes precedence over
     * entitynumber, and if both are blank an empty root is used.
     */
    private void doSearch(String searchText) {
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entitynumber)) {
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(true);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
            rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        }

        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        // A blank search text skips pruning, so it restores the full tree.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            rootNode.setChildren(this.getContains(rootNode.getChildren(), searchText));
        }
        rootNode.setIsOpened(true);
        tree.updateNode(rootNode);
    }

    /**
     * Prunes the list in place, depth first, and returns the same list. A node is removed when,
     * after its own children are pruned, it has no children and its text does not contain the
     * search text (case-sensitive). Example: searching "Am" under "Order" with children "Amount"
     * and "Date" removes "Date" and keeps "Amount" and "Order". Searching "Ord" removes both
     * children, and "Order" then survives on its own text. Every visited node is set opened so the
     * matches are shown expanded.
     */
    private List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {
        Iterator<TreeNode> iterator = childrens.iterator();

        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            treeNode.setIsOpened(true);
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                treeNode.setChildren(this.getContains(treeNode.getChildren(), searchText));
            }

            if (CollectionUtils.isEmpty(treeNode.getChildren()) && !treeNode.getText().contains(searchText)) {
                iterator.remove();
            }
        }

        return childrens;
    }
}
