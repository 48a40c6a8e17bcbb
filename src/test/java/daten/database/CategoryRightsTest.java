package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rights in the category tree (Category.checkRights) that the editor asks before each change. */
class CategoryRightsTest {

	static User user(int id, String name, boolean admin) {
		User u = new User();
		u.setId(id);
		u.setName(name);
		u.setIsAdmin(admin);
		return u;
	}

	static Category cat(Category parent, String name) throws Exception {
		Category c = parent.addCategory(name, parent, true);
		c.setId(parent.getCategories().size() + 10 * parent.getParentCount() + 100);
		return c;
	}

	@Test
	void onlyOwnerAndGrantedUsersMayChangeACategory() throws Exception {
		User owner = user(1, "l-test", false), other = user(2, "l-zweit", false), admin = user(3, "admin", true);
		Category root = new Category();
		Category main = cat(root, "Mathematik");
		Category own = cat(main, "l-test");
		Category zahlen = cat(own, "Zahlen");
		Category brueche = cat(zahlen, "Brüche");
		MoodleRechte r = new MoodleRechte(other, true, false, false);
		r.setCategory(zahlen);
		zahlen.getRechte().add(r);

		assertEquals(UserRights.Owner, brueche.checkRights(owner, null, UserRightsModes.Change, null));
		// the right holds for the category and everything below it, for its mode only
		assertEquals(UserRights.RightGranted, brueche.checkRights(other, null, UserRightsModes.Insert, null));
		assertFalse(zahlen.checkRights(other, null, UserRightsModes.Change, null).isEditable());
		assertFalse(own.checkRights(other, null, UserRightsModes.Insert, null).isEditable());
		// main categories and the root can't be changed, not even by an admin
		assertFalse(main.checkRights(admin, null, UserRightsModes.Insert, null).isEditable());
		assertFalse(root.checkRights(owner, null, UserRightsModes.Insert, null).isEditable());
		assertFalse(zahlen.checkRights(admin, null, UserRightsModes.Change, null).isEditable());
	}
}
