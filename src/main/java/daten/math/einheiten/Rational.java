/*
 * Holds a fraction as int numerator z and denominator n, reduced to lowest terms with the sign in
 * the numerator. Every arithmetic method returns a new value built through the normalizing
 * constructor, so results stay reduced and a zero denominator throws; equality, hash and ordering
 * all rely on that reduced pair.
 */
package daten.math.einheiten;

public class Rational implements Comparable<Rational>{
private int z,n;

/**
 * Euclid's algorithm on absolute values; ggT(0,5) is 5, so 0/5 becomes 0/1.
 */
private static int ggT(int a, int b)  {if (a<0)a=-a;if(b<0)b=-b;return (b == 0) ? a : ggT(b, a % b);}

public Rational clone(){Rational ret=new Rational();ret.n=n;ret.z=z;return ret;}
private Rational(){                              }
public Rational(long z){this.z=(int) z;n=1;      } 
/**
 * Values are narrowed to int before normalizing, e.g. (6,-4) becomes -3/2.
 */
public Rational(long z, long n){
    this.z=(int)z;
    this.n=(int)n;
    normalisieren();
    }

/**
 * Cross-multiplies then reduces: 1/2 + 1/3 = (3+2)/6 = 5/6.
 */
public Rational add(Rational x) { return new Rational(z*x.n+this.n*x.z,n*x.n);}
public Rational mul(Rational x) { return new Rational(z*x.z,n*x.n);           }
/**
 * A zero divisor yields a zero denominator, which normalisieren rejects with an exception.
 */
public Rational div(Rational x) { return new Rational(z*x.n,n*x.z);           }
public Rational sub(Rational x) { return new Rational(z*x.n-n*x.z,n*x.n);     }

public Rational add(int x) { return new Rational(z+n*x,n);}
public Rational mul(int x) { return new Rational(z*x,n);  }
public Rational div(int x) { return new Rational(z,n*x);   }
public Rational sub(int x) { return new Rational(z-n*x,n); }

public Rational inv() { return new Rational(n,z);          }
public Rational neg() { return new Rational(-z,n);                       }

private void normalisieren(){
    z=(n<0)?-z:z;
    n=(n<0)?-n:n;
    if (n==0)throw new RuntimeException("Nenner einer Rationalen Zahl ist Null!");
    int k=ggT((z<0)?-z:z,n);
    z/=k;
    n/=k;
    }

public boolean isBruch(){if (n!=1)return true;
                         return false;
                        }

public boolean isNull(){if (z==0)return true;
                        return false;
                       }

public boolean isNotNull(){if (z!=0)return true;
                        return false;
                       }

public boolean isEins(){if (z==n)return true;
                        return false;
                       }
                       
public int getZ(){return z;}
public int getN(){return n;}
public double toDouble(){ return ((double)z)/((double)n);}

public String toString(){if (n==1)return z+"";
					return z+"/"+n;
                        }
/**
 * Matching reduced pairs give 0; otherwise the double values decide, and anything not greater
 * gives -1.
 */
public int compareTo(Rational o) {
	if (z==o.z && n==o.n)return 0;	
	if ((double)z/(double)n > (double)o.z/(double)o.n)return 1;
	return -1;
	}
public boolean equals(Object o){
	if (o instanceof Rational){if (compareTo((Rational)o)==0)return true;
							   return false;}
	return false;
	}
public int hashCode(){
	return 31*z+n;
	}
}
