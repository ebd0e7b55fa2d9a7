package com.nortetix.beanshell;

import com.nortetix.shared.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses "name( a ; b? ; c... )" into parameters and stores the signature in normalized form.
 * Without "(" the whole trimmed string is the name and there are no parameters.
 */
public class FunctionSignature {
    private final String signature;
    private final List<FunctionParameter> parameters = new ArrayList<FunctionParameter>();

    /**
     * @param signature a string with a function name and function prototype
     *                  <pre>proper_case_function_name( [ parameter1 [ ; parameter2 [ ; parameter3 ] ] ] [ ; ... ]</pre>
     *                  Names are required for each argument.
     */
    FunctionSignature(String signature) {
        //parse the signature into name and args

        /*
        It would be possible to parse the signature with a regex, and completely
        validate the entire signature, although the code would probably be about
        as unreadable. Instead, validating each argument individually as below
        is probably sufficient.
        */
        int index = signature.indexOf('(');
        if(index != -1){
            String functionName = signature.substring(0, index).trim();
            // The last character is dropped as the closing parenthesis without being checked, so
            // the signature must end in ")" with no trailing whitespace.
            String argList = signature.substring(index + 1, signature.length() - 1).trim();

            // "f()" gives one empty part, which FunctionParameter rejects. A function with no
            // arguments must therefore be declared without parentheses.
            String[] sigParts = argList.split(";");
            FunctionParameter lastParam = null;
            for (String sigPart : sigParts) {
                FunctionParameter param = FunctionParameter.valueOf(sigPart);
                // After a var-arg, only a repeat of that same name is accepted, and it is skipped.
                // Any other parameter throws.
                if (lastParam != null && lastParam.isVarArg()) {
                    if (param.getName().equals(lastParam.getName())) {
                        //it's OK to name the last parameter the same in order to achieve var arg
                        continue;
                    }
                    else
                        throw new IllegalArgumentException(lastParam.getName() + " must be the last defined parameter, as it defines a variable number of arguments.");
                }
                parameters.add(param);
                lastParam = param;
            }
            // getPrototype also throws if a required parameter follows an optional one, so
            // ordering errors surface here. For example, "Add( x ; y? )" becomes "Add( x {  ; y }
            // )".
            this.signature = functionName + "( " + getPrototype() + " )";
        }else
            this.signature = signature.trim();
    }



    public String getSignature() {
        return signature;
    }

    /**
     * @return the function prototype listing the parameter names, with optional ones enclosed in braces
     */
    public String getPrototype() {
        StringBuilder sb = new StringBuilder();
        boolean optional = false, first = true;
        for (FunctionParameter parameter : parameters) {
            if(parameter.isOptional() || parameter.isVarArg()){
                // Only the first optional parameter opens the braces; they close once at the end.
                if(!optional)
                    sb.append(" { ");
                optional = true;
            }
            else if(optional){
                throw new IllegalArgumentException(parameter.getName() + " must be optional (by naming it '" + parameter.getName() + "?') if it follows other optional parameters");
            }

            if(!first)
                sb.append(" ; ");
            first = false;
            sb.append(parameter.getName());
            if(parameter.isVarArg())
                sb.append(" ; ...");
        }
        if(optional)
            sb.append(" }");
        return sb.toString();
    }

    public List<String> getArgNames() {
        List<String> list = new ArrayList<String>(parameters.size());
        for (FunctionParameter parameter : parameters) {
            list.add(parameter.getName());
        }
        return list;
    }


    /**
     * Counts only parameters that are neither optional nor var-arg.
     */
    public int getMinArgs() {
        int result = 0;
        for (FunctionParameter parameter : parameters) {
            if(!parameter.isOptional() && !parameter.isVarArg())
                result++;
        }
        return result;
    }

    public int getMaxArgs() {
        if(parameters.isEmpty())
            return 0;
        else if(CollectionUtils.last(parameters).isVarArg())
            return -1; // unlimited arguments
        return parameters.size();
    }

    public String getName() {
        int index = signature.indexOf('(');
        // Read from the normalized signature, which has already been trimmed.
        return index == -1 ? signature : signature.substring(0, index).trim();
    }

    public List<FunctionParameter> getParameters() {
        // Returns the internal list, so changes made by callers alter this signature.
        return parameters;
    }
}
