/*
 * Request-scoped bean that loads every Dorreza once at construction and deletes a chosen one by id
 * with native SQL. After the commit, deleteDorreza calls DorrezaBean.init so that bean rebuilds
 * its plan data. On any exception it rolls back and reports through Msg instead of throwing.
 */
package letto.config;

import daten.database.Dorreza;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import dorreza.DorrezaBean;

import letto.components.Msg;

@Named("deleteDorreza")
@RequestScoped
public class DeleteDorreza implements Serializable {
	private static final long serialVersionUID = -2400871801641955363L;
 
	@PersistenceContext private EntityManager em;	
	@Resource private UserTransaction utx;
	
	@Inject DorrezaBean dorrezaBean;

	/**
	 * Filled once in init; a deletion in the same request does not refresh it.
	 */
	List <Dorreza> lehrplaene;

	@PostConstruct
	public void init() {		
		lehrplaene = em.createNamedQuery("Dorreza.findAll", Dorreza.class).getResultList();
	}
	
	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}

	/**
	 * Deletes a Dorreza and its dependent rows in one transaction. Rows that reference a
	 * Dorreza, lehrinhalt or deskriptor row are removed or nulled first, so the row itself can
	 * then be deleted.
	 */
	public void deleteDorreza(int id) {
		
		try {
			utx.begin();
			String sql = "";	
			
			// Klasse rows are kept and only lose their link to this Dorreza.
			sql = "update klasse k set k.idDorreza = null where k.idDorreza = " + id;
			em.createNativeQuery(sql).executeUpdate();			

			// Join-table rows that point at this Dorreza's lehrinhalt rows must go before those
			// rows are deleted further down.
			sql = "delete FROM lehrinhalt_kompetenz where lehrinhalte_ID in ( select id from (\r\n" + 
					"\t\t\tselect id from lehrinhalt where idDorreza = " + id + ") as t)";
			em.createNativeQuery(sql).executeUpdate();		
			
			sql = "delete from lehrinhalt_deskriptor where lehrinhalte_ID in ( select id from (\r\n" + 
					"\t\t\tselect id from lehrinhalt where idDorreza = " + id + ") as t)";
			em.createNativeQuery(sql).executeUpdate();		
	
			sql = "delete from lehrinhalt_kompetenz where lehrinhalte_ID in ( select id from (\r\n" + 
					"\t\t\tselect id from lehrinhalt where idDorreza = " + id + ") as t)";
			em.createNativeQuery(sql).executeUpdate();		
					
			// noten_deskriptor rows are removed before the deskriptor rows they reference.
			sql = "delete from noten_deskriptor where negativeDeskriptoren_ID in ( select id from (\r\n" + 
					"\t\t\tselect id from deskriptor where idDorreza = " + id + ") as t)";
			em.createNativeQuery(sql).executeUpdate();
	
			// noten_lehrinhalt rows are removed before the lehrinhalt rows they reference.
			sql = "delete from noten_lehrinhalt where negativerLehrinhalt_ID in ( select id from (\r\n" + 
					"\t\t\tselect id from lehrinhalt where idDorreza = " + id + ") as t)";	
			em.createNativeQuery(sql).executeUpdate();
	
			sql = "delete from lehrinhalt where idDorreza = " + id;	
			em.createNativeQuery(sql).executeUpdate();			

			sql = "delete from deskriptor where idDorreza = " + id;	
			em.createNativeQuery(sql).executeUpdate();			
			
			// The Dorreza row comes last, once no lehrinhalt or deskriptor row refers to it.
			sql = "delete from dorreza where id = " + id;	
			em.createNativeQuery(sql).executeUpdate();			

			// The reload runs only after a successful commit, so DorrezaBean sees the deletion.
			// Any failure undoes every statement above.
			utx.commit();

			// Lehrplandaten neu laden
			dorrezaBean.init();			
		} catch (Exception e) {
			
			// A failing rollback, for example after begin itself failed, is ignored so the
			// original error is still reported.
			try {
				utx.rollback();
			} catch (Exception e1) {
			}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			
		}

	}
		
}
