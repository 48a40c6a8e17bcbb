/*
 * Configuration-side plugin handler that keeps the inherited plugin definition handling and always
 * reports an empty image. It reaches the current question through the CDI bean named "moodleweb".
 * The getVars methods load a dataset into that question before returning its variables.
 */
package daten.plugins;

import daten.database.Question;
import daten.math.VarHash;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

import melnoRa.LettoWeb;

public abstract class PluginHandlerConfig extends PluginHandlerInput {
	
	@Override
	public abstract String getAnswer();
	@Override
	public abstract void setAnswer(String answer);

	@Override
	public String getImg() {
		return "";
	}

	@Override
	public void setPluginDef(String piDef){
		super.setPluginDef(piDef);
	}
	
	/**
	 * Any failure in the CDI lookup, including the absence of a bean with that name, yields null.
	 */
	public Question getQuestion() {
        try {
            BeanManager bm = CDI.current().getBeanManager();
            Bean<?> bean = bm.getBeans("moodleweb").iterator().next();
            CreationalContext<?> ctx = bm.createCreationalContext(bean);
            LettoWeb bp = (LettoWeb) bm.getReference(bean, LettoWeb.class, ctx);
            if (bp==null) return null;
            return bp.getQ();
        } catch (Exception e) {
        }
		return null;
	}

    public VarHash getVars() {
        return getVars(0);
    }

	/**
	 * Dataset nr is loaded into the shared question before its variables are read, so the result
	 * reflects that dataset; getVars() uses dataset 0.
	 */
	public VarHash getVars(int nr) {
		Question q=getQuestion();
		q.loadDataset(nr,"");
		return q.getVars();
	}

	
}
