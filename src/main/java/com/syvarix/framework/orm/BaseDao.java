package com.syvarix.framework.orm;

import com.syvarix.framework.core.QApplication;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <基础DAO层>，方便使用API。
 * 
 */
public class BaseDao<T> {
    private Class<?> cls;
    protected TASQLiteDatabase sqLiteDatabase;

    /**
     * The entity class comes from the generic argument of the direct superclass. Use a concrete
     * subclass, e.g. class UserDao extends BaseDao<User>. A plain new BaseDao<User>(...) fails the
     * ParameterizedType cast.
     */
    @SuppressWarnings({ "unchecked" })
    public BaseDao(String dbName, int version) {
        sqLiteDatabase = QApplication.getSQLiteDatabasePool(dbName, version).getSQLiteDatabase();
        // If the pool returns no database, cls stays null and no table is checked or created.
        if (sqLiteDatabase != null) {
            cls = (Class<T>) ((ParameterizedType) this.getClass()
                    .getGenericSuperclass()).getActualTypeArguments()[0];
            // The entity's table is created the first time a DAO for it is constructed.
            if (!sqLiteDatabase.hasTable(cls)) {
                sqLiteDatabase.creatTable(cls);
            }
        }
    }

    /**
     * 根据对象中不为null值会加入到删除的的参数中，key默认是模型图里面主键标注的列
     * 
     * @param params
     *            要删除的对象
     * @return Boolean 是否操作成功
     */
    public Boolean delete(Object params) {
        return sqLiteDatabase.delete(params);
    }

    /**
     * 根据条件删除
     * 
     * @param whereClause
     *            删除条件
     * @return 是否执行删除操作
     */
    public Boolean delete(String whereClause) {
        return sqLiteDatabase.delete(cls, whereClause);
    }

    /**
     * <对象销毁时候，关闭数据库>
     * 
     */
    @Override
    protected void finalize() {
        sqLiteDatabase.close();
        QApplication.releaseSQLiteDatabase(sqLiteDatabase);
    }

    /**
     * 获得一条表中匹配条件的数据
     * 
     * @param whereClause
     * @return null表示没有找到这条数据
     */
    public T firstOrDefault(String whereClause) {
        // A limit of "1" reads at most one row. The result is null when nothing matches or the
        // query returns null.
        List<T> list = query(false, whereClause, null, null, null, "1");
        return (list == null || list.size() == 0) ? null : list.get(0);
    }

    /**
     * 插入对应的模型对象
     * 
     * @param params
     *            要插入的对象
     * @return 是否插入成功
     */
    public boolean insert(T params) {
        return sqLiteDatabase.insert(params);
    }

    /**
     * 插入对应的模型对象，忽略插入结果
     * 
     * @param params
     *            要插入的对象
     */
    public void insertOrThrows(T params) {
        // The result of insert is discarded.
        sqLiteDatabase.insert(params);
    }

    /**
     * 查询方法
     * 
     * @param table
     *            表名称
     * @param distinct
     *            未使用
     * @param columns
     *            需要查询的列
     * @param selection
     *            查询选择条件
     * @param selectionArgs
     *            参数
     * @param groupBy
     *            分组
     * @param having
     *            having子句
     * @param orderBy
     *            排序规则
     * @param limit
     *            数据限制
     * @return 结果集
     */
    public ArrayList<TAHashMap<String>> query(String table, boolean distinct,
            String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        // distinct is not passed on here.
        return sqLiteDatabase.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }

    public List<T> query(boolean distinct, String selection, String groupBy,
            String having, String orderBy, String limit) {
        return sqLiteDatabase.query(this.cls, distinct, selection, groupBy,
                having, orderBy, limit);
    }

    /**
     * 更新数据，不指定where条件
     * 
     * @param params
     *            要更新的对象
     * @return 是否更新成功
     */
    public Boolean update(T params) {
        // A null where clause is passed through to update.
        return sqLiteDatabase.update(params, null);
    }

    /**
     * 更新数据，利用where条件
     * 
     * @param params
     *            要更新的对象
     * @param whereClause
     *            更新条件
     * @return 是否更新成功
     */
    public Boolean update(T params, String whereClause) {
        return sqLiteDatabase.update(params, whereClause);

    }
}
