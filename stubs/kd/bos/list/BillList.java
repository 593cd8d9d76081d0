// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Registry;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * A list of the records of one entity, read from the store through the list's filters: the
 * opening ListShowParameter's list filter, setFilterParameter / setFilter / setQueryFilterParameter,
 * the filter panel's default values and search, and the filters the list plug-ins add in setFilter.
 * Entity: registry {@code form.<formId>.billlist.<key>}, else the opening ListShowParameter's bill
 * form id. On the first load the list plug-ins get beforeCreateListColumns (columns from registry
 * {@code list.<entity>.columns}) and filterContainerInit (common columns from
 * {@code list.<entity>.filtercolumns}); each load asks the data-provider listeners for a provider,
 * then fires packageData per cell on the list plug-ins and afterBindData on its listeners.
 * Rows load on first read and on refresh. Selection is kept by primary key.
 * Host-side: {@link #setSelectedRows(Object...)} (the user ticks rows: select-rows listeners fire),
 * {@link #selectAll()}, {@link #hyperLinkClick(String, int)},
 * {@link #getRows()}, {@link #getCellText(int, String)}, {@link #getCellStyles()}.
 */
public class BillList extends Control {
    private ListFilterParameter filterParameter;
    private QFilter filter;
    private FilterParameter queryFilterParameter;
    private List<QFilter> panelFilters;
    private List<AbstractColumnDesc> columns;
    private List<DynamicObject> rows;
    private final List<Map<String, Object>> cellTexts = new ArrayList<>();
    private final List<Object> selectedPks = new ArrayList<>();
    private int currentRow = -1;
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<AfterBindDataListener> bindListeners = new ArrayList<>();
    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener l) {
        selectRowsListeners.add(l);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        providerListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperListeners.add(l);
    }

    public void addAfterBindDataListener(AfterBindDataListener l) {
        bindListeners.add(l);
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> l) {
        selectAllListeners.add(l);
    }

    public void setFilterParameter(ListFilterParameter p) {
        filterParameter = p;
    }

    public void setFilter(QFilter f) {
        filter = f;
    }

    /** A new query filter: the rows reload (with it) when next read. */
    public void setQueryFilterParameter(FilterParameter p) {
        queryFilterParameter = p;
        rows = null;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public String getEntityNumber() {
        FormShowParameter p = getView() == null ? null : getView().getFormShowParameter();
        String e = p == null ? null : Registry.get("form." + p.getFormId() + ".billlist." + getKey());
        if (e == null && p instanceof ListShowParameter) {
            e = ((ListShowParameter) p).getBillFormId();
        }
        return e;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        for (Object p : proxy == null ? new ArrayList<>() : proxy.getPlugIns()) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    private void firstLoad() {
        String entity = getEntityNumber();
        List<kd.bos.list.IListColumn> cols = new ArrayList<>();
        for (String k : Registry.list("list." + entity + ".columns")) {
            cols.add(new AbstractColumnDesc(k));
        }
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(cols);
        List<FilterColumn> common = new ArrayList<>();
        for (String k : Registry.list("list." + entity + ".filtercolumns")) {
            common.add(new CommonFilterColumn(k));
        }
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(common, new ArrayList<>());
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(colArgs);
            p.filterContainerInit(initArgs);
        }
        columns = new ArrayList<>();
        for (kd.bos.list.IListColumn c : colArgs.getListColumns()) {
            columns.add(c instanceof AbstractColumnDesc ? (AbstractColumnDesc) c : new AbstractColumnDesc(c.getListFieldKey()));
        }
        panelFilters = new ArrayList<>();
        for (FilterColumn c : initArgs.getCommonFilterColumns()) {
            List<Object> v = c.getDefaultValues();
            if (!v.isEmpty()) {
                panelFilters.add(defaultFilter(c.getFieldName(), v));
            }
        }
    }

    /**
     * The filter of a filter column's default values: a base data column ({@code x.name},
     * {@code x.number}) holds ids of x; two dates (or yyyy-MM-dd texts) are a range; one value is
     * matched; more are a list.
     */
    private static QFilter defaultFilter(String field, List<Object> v) {
        if (field.endsWith(".name") || field.endsWith(".number")) {
            field = field.substring(0, field.lastIndexOf('.')) + ".id";
        }
        if (v.size() == 2 && isDate(v.get(0)) && isDate(v.get(1))) {
            return new QFilter(field, ">=", DynamicObject.toDate(v.get(0))).and(new QFilter(field, "<=", DynamicObject.toDate(v.get(1))));
        }
        return v.size() == 1 ? new QFilter(field, "=", v.get(0)) : new QFilter(field, "in", v);
    }

    private static boolean isDate(Object v) {
        return v instanceof java.util.Date || v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}.*");
    }

    /** All the filters of the next load, after the list plug-ins' setFilter. */
    private List<QFilter> filters() {
        List<QFilter> fs = new ArrayList<>();
        FormShowParameter p = getView().getFormShowParameter();
        if (p instanceof ListShowParameter) {
            addAll(fs, ((ListShowParameter) p).getListFilterParameter());
        }
        addAll(fs, filterParameter);
        fs.add(filter);
        if (queryFilterParameter != null) {
            fs.addAll(queryFilterParameter.getQFilters());
        }
        fs.addAll(panelFilters);
        fs.removeIf(f -> f == null);
        SetFilterEvent evt = new SetFilterEvent(this, fs);
        for (AbstractListPlugin lp : listPlugins()) {
            lp.setFilter(evt);
        }
        return evt.getQFilters();
    }

    private static void addAll(List<QFilter> fs, ListFilterParameter p) {
        if (p != null) {
            fs.add(p.getFilter());
            fs.addAll(p.getQFilters());
        }
    }

    private List<DynamicObject> query() {
        if (columns == null) {
            firstLoad();
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider();
        if (provider == null) {
            provider = new ListDataProvider();
        }
        provider.setQuery(getEntityNumber(), filters());
        return new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
    }

    private List<DynamicObject> rows() {
        if (rows == null) {
            load();
        }
        return rows;
    }

    private void load() {
        rows = query();
        cellTexts.clear();
        List<AbstractListPlugin> plugins = listPlugins();
        for (int r = 0; r < rows.size(); r++) {
            Map<String, Object> texts = new HashMap<>();
            for (AbstractColumnDesc c : columns) {
                PackageDataEvent evt = new PackageDataEvent(c, rows.get(r), r, rows.get(r).get(c.getKey()));
                for (AbstractListPlugin p : plugins) {
                    p.packageData(evt);
                }
                texts.put(c.getKey(), evt.getFormatValue());
            }
            cellTexts.add(texts);
        }
        for (AfterBindDataListener l : new ArrayList<>(bindListeners)) {
            l.afterBindData(new EventObject(this));
        }
    }

    public void refresh() {
        load();
    }

    public void refreshData() {
        load();
    }

    public int queryBillDataCount() {
        return query().size();
    }

    private ListSelectedRow rowInfo(int r) {
        ListSelectedRow row = new ListSelectedRow(rows().get(r).getPkValue());
        row.setRowKey(r);
        DynamicObject o = rows().get(r);
        row.setNumber(o.containsProperty("number") ? o.getString("number") : null);
        row.setName(o.containsProperty("name") ? o.getString("name") : null);
        row.setBillNo(o.containsProperty("billno") ? o.getString("billno") : null);
        return row;
    }

    /** The key a row is selected by: its pk, or "#row" for a row without one (a data provider's new rows). */
    private String key(int r) {
        Object pk = rows().get(r).getPkValue();
        return pk == null || "0".equals(String.valueOf(pk)) ? "#" + r : String.valueOf(pk);
    }

    private int indexOf(Object pk) {
        List<DynamicObject> rs = rows();
        for (int r = 0; r < rs.size(); r++) {
            if (key(r).equals(String.valueOf(pk))) {
                return r;
            }
        }
        return -1;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (int r = 0; r < rows().size(); r++) {
            out.add(rowInfo(r));
        }
        return out;
    }

    /** The selected rows still in the list, in list order. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (int r = 0; r < rows().size(); r++) {
            if (selectedPks.contains(key(r))) {
                out.add(rowInfo(r));
            }
        }
        return out;
    }

    /** The focused row: the row last clicked or selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow >= 0 && currentRow < rows().size() ? rowInfo(currentRow) : null;
    }

    public void selectRows(int[] rowIndexes) {
        selectedPks.clear();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows().size()) {
                selectedPks.add(key(r));
                currentRow = r;
            }
        }
    }

    public void putSelectedRows(ListSelectedRowCollection selected) {
        selectedPks.clear();
        for (ListSelectedRow row : selected) {
            selectedPks.add(String.valueOf(row.getPrimaryKeyValue()));
        }
    }

    public void clearSelection() {
        selectedPks.clear();
        currentRow = -1;
    }

    public void setSelectedRows(Object... pks) {
        List<Integer> old = indexes();
        selectedPks.clear();
        for (Object pk : pks) {
            selectedPks.add(String.valueOf(pk));
            if (indexOf(pk) >= 0) {
                currentRow = indexOf(pk);
            }
        }
        SelectRowsEvent evt = new SelectRowsEvent(this, indexes(), old);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }

    private List<Integer> indexes() {
        List<Integer> out = new ArrayList<>();
        for (Object pk : selectedPks) {
            int r = indexOf(pk);
            if (r >= 0) {
                out.add(r);
            }
        }
        Collections.sort(out);
        return out;
    }

    public void selectAll() {
        ListRowSelectAllEvent evt = new ListRowSelectAllEvent(this);
        for (Consumer<ListRowSelectAllEvent> l : new ArrayList<>(selectAllListeners)) {
            l.accept(evt);
        }
        Object[] pks = new Object[rows().size()];
        for (int r = 0; r < pks.length; r++) {
            pks[r] = key(r);
        }
        setSelectedRows(pks);
    }

    /**
     * Clicks a hyperlink cell: the row becomes the focused row; the hyperlink listeners and then
     * the list plug-ins' billListHyperLinkClick run; unless cancelled, a list view opens the bill
     * (the list plug-ins' beforeShowBill first). Returns the args.
     */
    public HyperLinkClickArgs hyperLinkClick(String fieldName, int row) {
        currentRow = row;
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        List<AbstractListPlugin> plugins = listPlugins();
        for (AbstractListPlugin p : plugins) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel() && getView().getFormShowParameter() instanceof ListShowParameter) {
            BillShowParameter param = new BillShowParameter();
            param.setFormId(getEntityNumber());
            param.setPkId(rows().get(row).getPkValue());
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, param);
            for (AbstractListPlugin p : plugins) {
                p.beforeShowBill(e);
            }
            getView().showForm(param);
        }
        return args;
    }

    public List<DynamicObject> getRows() {
        return rows();
    }

    /** The shown value of a cell: the row's value, or what packageData formatted. */
    public Object getCellText(int row, String columnKey) {
        rows();
        return cellTexts.get(row).get(columnKey);
    }
}
