/*
 * Scores how well a list of articles fits one numbered card template, using rule evaluators built
 * from expression strings. score returns -1 as soon as a required rule fails. Otherwise it returns
 * the sum of the boosts of matched rules, with a fixed plus or minus 0.5 for divisor rules. A
 * template with no rules scores 0.5.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluator;
import com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluatorExpression;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;

public class CardsTemplate
{

  private static final String                logTag = CardsTemplate.class.getSimpleName();

  /**
   * Shares the caller's list, since setEvaluators stores the reference as given.
   */
  private ArrayList<TemplateSetEvaluator>    evaluators;
  private int                                templateNumber;

  public CardsTemplate(int templateNumber, String... expressions)
  {
    setTemplateNumber(templateNumber);
    ArrayList<TemplateSetEvaluator> evaluators = new ArrayList<TemplateSetEvaluator>();
    for (int i = 0; i < expressions.length; i++)
    {
      // Null and empty strings are skipped, so passing only those leaves no evaluators and gives
      // the fixed 0.5 score.
      if ((expressions[i] != null) && (expressions[i].length() > 0))
      {
        TemplateSetEvaluator evaluator = new TemplateSetEvaluator(expressions[i]);
        evaluators.add(evaluator);
      }
    }
    setEvaluators(evaluators);
  }

  /**
   * Evaluators run in list order, and the first required one that fails returns -1 at once.
   * Optional rules that fail add nothing, except in the divisor case. Example: a matching index
   * rule with boost 2 plus an optional any rule with boost 1 that finds nothing gives 2.0. Kinds
   * not handled below add nothing.
   */
  public float score(List<Article> articles)
  {
    float score = 0;
    if (this.evaluators.size() == 0)
    {
      // Without evaluators a fixed default score is returned
      return 0.5f;
    }

    for (TemplateSetEvaluator evaluator : this.evaluators)
    {
      if ("index".equals(evaluator.getKind()))
      {
        try
        {
          int articleIndex = evaluator.getIndex();
          // For index rules getIndex is an article position; a position out of range rejects the
          // template even when the rule is optional.
          if (articleIndex < 0 || articleIndex >= articles.size())
          {
            return -1;
          }
          boolean matches = evaluator.matches(articles.get(articleIndex));
          if (matches)
          {
            score += evaluator.getBoost() * 1;
          }
          else
          {
            if (!evaluator.isOptional())
            {
              return -1;
            }
          }
        }
        catch (NumberFormatException e)
        {
          L.error( logTag, "NumberFormatException on mapper parameter or boost", e );
          return -1;
        }

      }

      else if ("any".equals(evaluator.getKind()))
      {
        // Over an empty list nothing is found, so a required any rule rejects the template.
        boolean foundMatch = false;
        for (Article article : articles)
        {
          if (evaluator.matches(article))
          {
            foundMatch = true;
            break;
          }
        }

        if (foundMatch)
        {
          score += evaluator.getBoost() * 1;
        }
        else if (!evaluator.isOptional())
        {
          return -1;
        }
      }
      else if ("all".equals(evaluator.getKind()))
      {
        // Over an empty list no article fails, so an all rule matches and adds its boost.
        boolean allMatched = true;
        for (Article article : articles)
        {
          if (!evaluator.matches(article))
          {
            allMatched = false;
            break;
          }
        }
        if (allMatched)
        {
          score += evaluator.getBoost() * 1;
        }
        else if (!evaluator.isOptional())
        {
          return -1;
        }
      }
      else if ("atleast".equals(evaluator.getKind()) || "atmost".equals(evaluator.getKind())
              || "exactly".equals(evaluator.getKind()))
      {
        // Counts every matching article; unlike any and all, this scan never stops early.
        int matches = 0;
        for (Article article : articles)
        {
          if (evaluator.matches(article))
          {
            matches++;
          }
        }
        // For these kinds getIndex holds the count limit. Example: with limit 2 and three matching
        // articles, exactly and atmost fail while atleast succeeds.
        try
        {
          if ("exactly".equals(evaluator.getKind()))
          {
            if (matches == evaluator.getIndex())
            {
              score += evaluator.getBoost() * 1;
            }
            else if (!evaluator.isOptional())
            {
              return -1;
            }
          }
          else if ("atmost".equals(evaluator.getKind()))
          {
            if (matches <= evaluator.getIndex())
            {
              score += evaluator.getBoost() * 1;
            }
            else if (!evaluator.isOptional())
            {
              return -1;
            }
          }
          else if ("atleast".equals(evaluator.getKind()))
          {
            if (matches >= evaluator.getIndex())
            {
              score += evaluator.getBoost() * 1;
            }
            else if (!evaluator.isOptional())
            {
              return -1;
            }
          }
        }
        catch (NumberFormatException e)
        {
          L.error( logTag, "NumberFormatException on mapper parameter", e );
          return -1;
        }
      }
      else if ("divisor".equals(evaluator.getKind()))
      {
        // For "divisor", getIndex holds the divisor, and only the first article's priority or
        // originPage is tested. An unreadable divisor leaves it at zero, which rejects the
        // template.
        int divisor = evaluator.getIndex();
        if (divisor == 0)
        {
          return -1;
        }

        // Only the first expression is used, and its variable names the article field to test.
        TemplateSetEvaluatorExpression exp = null;
        if (evaluator.getExpressions().size() > 0)
        {
          exp = evaluator.getExpressions().get(0);
        }

        if (exp != null && articles.size() > 0)
        {
          Article article = articles.get(0);
          String field = exp.getVariable();
          // A value of 0, or a variable other than priority or originPage, leaves the rule
          // neutral.
          int priority = 0;
          if ("priority".equals(field))
            priority = article.getPriority();
          else if ("originPage".equals(field))
            priority = article.getPage();

          if (priority > 0)
          {
            // Example: priority 6 with divisor 3 adds 0.5. Priority 7 fails, which rejects the
            // template unless the rule is optional; an optional rule subtracts 0.5 instead.
            if ((priority % divisor) == 0)
            {
              score += 0.5f;
            }
            else if (!evaluator.isOptional())
            {
              return -1;
            }
            else
            {
              score -= 0.5;
            }
          }
        }
      }
    }

    return score;
  }

  public int getTemplateNumber()
  {
    return templateNumber;
  }

  public void setTemplateNumber(int templateNumber)
  {
    this.templateNumber = templateNumber;
  }

  public void setEvaluators(ArrayList<TemplateSetEvaluator> evaluators)
  {
    this.evaluators = evaluators;
  }

}
