/*
 * Runs BaseDao over ActorDto rows in skywing.db. It covers inserts, queries ordered by id,
 * firstOrDefault lookups by where clause, updates by key or by clause, and deletes. It also checks
 * that a database held by a finalized DAO is opened again, with its rows intact, by the next DAO.
 * ActorDao only fixes the database name and version.
 */
package com.syvarix.framework.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.model.ActorDto;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDaoTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	static class ActorDao extends BaseDao<ActorDto> {
		ActorDao() {
			super("skywing.db", 1);
		}
	}

	private static ActorDto actor(int identity, String title) {
		ActorDto a = new ActorDto();
		a.setIdentity(identity);
		a.setTitle(title);
		// 5000000000 exceeds the int maximum of 2147483647, so the value must survive as a long.
		a.setTotal_bytes(5000000000L);
		return a;
	}

	@Test
	public void insertQueryUpdateDelete() {
		ActorDao dao = new ActorDao();
		assertTrue(dao.insert(actor(7, "Ann")));
		// An apostrophe in a value must come back unchanged.
		assertTrue(dao.insert(actor(8, "O'Neil")));

		// the auto-increment key comes from the database; "" and null both mean every row
		List<ActorDto> all = dao.query(false, "", null, null, "id", null);
		assertEquals(2, all.size());
		// Ordered by id, the rows carry keys 1 and 2 in insert order.
		assertEquals(1, all.get(0).getId());
		assertEquals(2, all.get(1).getId());
		assertEquals(5000000000L, all.get(1).getTotal_bytes());
		assertEquals("O'Neil", all.get(1).getTitle());
		assertEquals(2, dao.query(false, null, null, null, null, null).size());

		// The argument is a where fragment; no match, as for identity 9, gives null.
		ActorDto ann = dao.firstOrDefault(" identity = 7");
		assertEquals("Ann", ann.getTitle());
		assertNull(dao.firstOrDefault(" identity = 9"));

		// update without a where clause goes by the key, with one by the clause
		ann.setDownStatus(8);
		// ann carries id 1 from the query, and that key picks the row.
		assertTrue(dao.update(ann));
		assertEquals(8, dao.firstOrDefault(" id = 1").getDownStatus());
		assertEquals(0, dao.firstOrDefault(" id = 2").getDownStatus());
		// renamed is built without an id, so the clause alone has to find row 2.
		ActorDto renamed = actor(8, "Bob");
		assertTrue(dao.update(renamed, " identity = 8"));
		assertEquals(2, dao.firstOrDefault(" title = 'Bob'").getId());

		assertTrue(dao.delete(" identity = 7"));
		assertEquals(1, dao.query(false, "", null, null, null, null).size());
		// An empty clause removes every row.
		assertTrue(dao.delete(""));
		assertEquals(0, dao.query(false, "", null, null, null, null).size());
	}

	@Test
	public void databaseClosedByFinalizeIsOpenedAgain() {
		ActorDao first = new ActorDao();
		first.insert(actor(1, "kept"));
		// The same database object must come back after finalize, still holding the inserted row.
		TASQLiteDatabase db = first.sqLiteDatabase;
		first.finalize();

		ActorDao second = new ActorDao();
		assertSame(db, second.sqLiteDatabase);
		assertEquals("kept", second.firstOrDefault("").getTitle());
		assertTrue(second.insert(actor(2, "new")));
	}
}
