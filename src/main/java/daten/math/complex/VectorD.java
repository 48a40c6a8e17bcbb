/*
 * Static helpers on Vector<Double> that build new vectors for sum, difference, negation and scalar
 * multiple, and compute the dot product, the 3-D cross product and the Euclidean norm, only
 * reading their inputs.
 */
package daten.math.complex;

import java.util.Vector;

public class VectorD {
   
    /**
     * Element-wise sum; sizes must match, otherwise an Exception is thrown.
     */
    public static Vector<Double> add(Vector<Double> a,Vector<Double> b) throws Exception {
        if(a.size()==b.size()){
        Vector<Double> ret =new Vector<Double>();
       for(int i=0;i<a.size();i++) ret.add(a.get(i)+b.get(i));
       return ret;
        }else throw new Exception("Vektoren haben nicht die gleiche Länge!!");

    }

        /**
         * Adds the negated b, so the size check of add applies.
         */
        public static Vector<Double> sub(Vector<Double> a,Vector<Double> b)  throws Exception{
            return add(a,neg(b));
        }

    public static Vector<Double> neg(Vector<Double> a)  throws Exception{
        Vector<Double> ret = new Vector<Double>();
        for (int i = 0; i < a.size(); i++) ret.add(-a.get(i));
        return ret;
    }

     /**
      * Dot product; sizes must match, and empty vectors give 0.
      */
     public static double inProd(Vector<Double> a,Vector<Double> b) throws Exception  {
          if(a.size()==b.size()){
        double ret =0;
        for(int i=0;i<a.size();i++) ret+=(a.get(i)*b.get(i));
        return ret;
        }else throw new Exception("Vektoren haben nicht die gleiche Länge!!");

     }

     /**
      * Cross product, only for two 3-element vectors; for example, the x axis times the y axis
      * gives (0, 0, 1).
      */
     public static Vector<Double> exProd(Vector<Double> a,Vector<Double> b) throws Exception {
           if((a.size()==3)&&(b.size()==3)){
           Vector<Double> ret =new Vector<Double>();
        ret.add(a.get(1)*b.get(2)-a.get(2)*b.get(1));
        ret.add(a.get(2)*b.get(0)-a.get(0)*b.get(2));
        ret.add(a.get(0)*b.get(1)-a.get(1)*b.get(0));
        return ret;
           }else throw new Exception("Exprodukt ist nur für Vektoren im R3 definiert!!");


     }

     public static Vector<Double> mul(Vector<Double> a, double b) throws Exception {
        Vector<Double> ret = new Vector<Double>();
        for(int i=0;i<a.size();i++) ret.add(a.get(i)*b);
        return ret;
     }

    /**
     * Euclidean length: (3, 4) gives 5 and an empty vector gives 0.
     */
    public static double norm(Vector<Double> a) throws Exception{
       double ret=0;
       for(int i=0;i<a.size();i++) ret+=(a.get(i)*a.get(i));
       return Math.sqrt(ret);
    }

    
}
